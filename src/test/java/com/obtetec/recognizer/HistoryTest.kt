/*
 * Tests the FindedHistory screen reached from Main's history button. Its rows come from the finds
 * stored through DatabaseHelper, newest first, with a song count and an empty-state layout.
 * openHistory builds the activity from the intent that Main fired, so the database must be filled
 * before it is called.
 */
package com.obtetec.recognizer

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtetec.recognizer.Helpers.DatabaseHelper
import com.obtetec.recognizer.activities.FindedHistory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HistoryTest : AppHarness() {
    private fun openHistory(): FindedHistory {
        val main = startMain()
        main.findViewById<View>(R.id.historyBtn).performClick()
        return Robolectric.buildActivity(FindedHistory::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    @Test
    fun pastFindsShowNewestFirstWithTheirCount() {
        startServices()
        // use closes the helper once both finds are stored. The third argument is an image URL and
        // may be null. Night Train is added last, so it appears in row 0.
        DatabaseHelper(RuntimeEnvironment.getApplication()).use {
            it.addH("Tides", "Luna Harbor", null)
            it.addH("Night Train", "The Copper Foxes", "https://images.example/cover.jpg")
        }
        val history = openHistory()
        val list = history.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals("Night Train" to "The Copper Foxes", list.row(0).text(R.id.songName) to list.row(0).text(R.id.artistNames))
        assertEquals("Tides", list.row(1).text(R.id.songName))
        // The count reads "<n> Songs", and history_finds_lay, the empty state, is hidden whenever
        // there are finds.
        assertEquals("2 Songs", history.findViewById<TextView>(R.id.tx_beat_count).text)
        assertEquals(View.GONE, history.findViewById<View>(R.id.history_finds_lay).visibility)
    }

    @Test
    fun withoutFindsTheEmptyStateShowsAndBackCloses() {
        startServices()
        val history = openHistory()
        assertEquals("0 Songs", history.findViewById<TextView>(R.id.tx_beat_count).text)
        assertEquals(View.VISIBLE, history.findViewById<View>(R.id.history_finds_lay).visibility)
        // opt_back finishes the activity.
        history.findViewById<View>(R.id.opt_back).performClick()
        assertTrue(history.isFinishing)
    }
}
