/*
 * Drives the artist tab of the Finded screen against the local services that AppHarness starts. It
 * checks the top tracks, the bio with its show-more toggle, the Spotify button, a reload after the
 * fragment's view is rebuilt, and the empty and unknown cases. Each test builds Finded from an
 * intent that carries an artist id and name. Because the tab's loads finish only after setup
 * returns, the test then polls with waitFor until the views reach the expected state.
 */
package com.obtetec.recognizer

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.volley.NetworkDispatcher
import com.obtetec.recognizer.activities.Finded
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ArtistTest : AppHarness() {
    /**
     * Puts the same name into both ARTIST and artist_name, and the id into song_artist_id, so
     * whichever extra the tab reads, its tracks, bio and Spotify link match the same fixture
     * artist.
     */
    private fun openFound(artistId: String, artist: String): Finded {
        val intent = Intent(RuntimeEnvironment.getApplication(), Finded::class.java)
            .putExtra("TITLE", "A song").putExtra("ARTIST", artist)
            .putExtra("song_artist_id", artistId).putExtra("artist_name", artist)
        return Robolectric.buildActivity(Finded::class.java, intent).setup().get()
    }

    /**
     * Shorthand so that assertions can read any id straight off the activity as a TextView.
     */
    private fun Finded.text(id: Int) = findViewById<TextView>(id)

    /**
     * Used where there is no changed state to wait for. The condition only becomes true on its
     * 26th evaluation, so pending loads get a fixed number of polls before the test asserts that
     * the views stayed unchanged.
     */
    private fun settle() {
        var rounds = 0
        waitFor("the loads to end") { ++rounds > 25 }
    }

    @Test
    fun theArtistTabShowsTopTracksAndTheBioWithReadMore() {
        // Main is started first in the tests that expect Spotify data; elsewhere in these tests
        // Main.tokenCompanion is the token passed to Spotify calls.
        startServices()
        startMain()
        val tab = openFound("1LunaHarborArtist0000a", "Luna Harbor")
        val tracks = tab.findViewById<RecyclerView>(R.id.recycler_view)
        // The fixture artist has exactly two top tracks, and row 1 is the second of them,
        // "Lanterns".
        waitFor("the top tracks") { tracks.adapter?.itemCount == 2 }
        assertEquals("Lanterns", tracks.row(1).text(R.id.songName))
        assertEquals(View.VISIBLE, tab.text(R.id.topTracksTitle).visibility)

        // Waits on the bio's own opening words rather than on visibility, which proves that this
        // artist's bio arrived and not just any text.
        waitFor("the bio") { tab.text(R.id.read_more_lastfm).text.startsWith("Luna Harbor is a dream-pop duo") }
        val bio = tab.text(R.id.bio)
        val full = tab.text(R.id.read_more_lastfm)
        // Each click on show_more swaps which of bio and read_more_lastfm is visible. The first
        // click hides the full text and shows the short bio, and the second click restores the
        // full text.
        tab.findViewById<View>(R.id.show_more).performClick()
        assertEquals(View.GONE to View.VISIBLE, full.visibility to bio.visibility)
        tab.findViewById<View>(R.id.show_more).performClick()
        assertEquals(View.VISIBLE to View.GONE, full.visibility to bio.visibility)

        // The listen button starts a view intent whose data is the spotify:artist: URI built from
        // the id passed in the intent.
        tab.findViewById<View>(R.id.listenOnBtn).performClick()
        assertEquals("spotify:artist:1LunaHarborArtist0000a", shadowOf(tab).nextStartedActivity.dataString)
    }

    @Test
    fun aRecreatedViewLoadsAgainAndEachLoadStopsItsRequestQueue() {
        startServices()
        startMain()
        // Each started Volley RequestQueue runs NetworkDispatcher threads until it is stopped.
        // Counting the live ones against the count taken before the tab opened shows whether every
        // load's queue was stopped again.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive } }
        val before = dispatchers()
        val tab = openFound("1LunaHarborArtist0000a", "Luna Harbor")
        waitFor("the first load") { tab.text(R.id.read_more_lastfm).visibility == View.VISIBLE }
        val artist = tab.supportFragmentManager.fragments.single()
        // Detaching and then attaching with commitNow destroys and rebuilds the fragment's view at
        // once while keeping the same fragment, so the waits that follow check that the new view
        // loads again.
        tab.supportFragmentManager.beginTransaction().detach(artist).commitNow()
        tab.supportFragmentManager.beginTransaction().attach(artist).commitNow()
        waitFor("the new view's tracks") { tab.findViewById<RecyclerView>(R.id.recycler_view).adapter?.itemCount == 2 }
        waitFor("the new view's bio") { tab.text(R.id.read_more_lastfm).visibility == View.VISIBLE }
        // Passes once the dispatcher count falls back to at most the starting count, meaning the
        // queues of both loads were stopped.
        waitFor("the queues to stop") { dispatchers() <= before }
    }

    @Test
    fun aNameWithAnAmpersandFindsItsBio() {
        startServices()
        // The bio is found only if the ampersand survives the lookup, since the fixture's bio text
        // begins with the full name.
        val tab = openFound("0", "Salt & Cedar")
        waitFor("the bio") { tab.text(R.id.read_more_lastfm).text.startsWith("Salt & Cedar play folk songs") }
    }

    @Test
    fun anEmptyBioFallsBackAndAnUnknownArtistLeavesTheBioAlone() {
        startServices()
        // Mira Sol's fixture bio is empty, so the tab shows a fixed fallback text in the full-text
        // view and makes it visible.
        val empty = openFound("3MiraSolArtist0000000c", "Mira Sol")
        waitFor("the bio") { empty.text(R.id.read_more_lastfm).visibility == View.VISIBLE }
        assertEquals("Artist bio unvailable", empty.text(R.id.read_more_lastfm).text)

        // An artist the fixtures don't know gets no bio. After settle, show_more stays GONE and
        // the full text stays empty.
        val unknown = openFound("0", "Nobody Known")
        settle()
        assertEquals(View.GONE, unknown.findViewById<View>(R.id.show_more).visibility)
        assertEquals("", unknown.text(R.id.read_more_lastfm).text)
    }

    @Test
    fun withoutTracksOrArtistIdSpotifyCannotOpen() {
        startServices()
        // With an empty artist id no tracks load and there is no artist URI. The listen button
        // stays hidden, and a forced click only shows a toast.
        val tab = openFound("", "Luna Harbor")
        settle()
        assertEquals(View.GONE, tab.findViewById<View>(R.id.listenOnBtn).visibility)
        tab.findViewById<View>(R.id.listenOnBtn).performClick()
        assertEquals("Unable to open Spotify", ShadowToast.getTextOfLatestToast())
    }
}
