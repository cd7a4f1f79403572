package com.obtetec.recognizer

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.obtetec.recognizer.Helpers.ADS.ConsentHelper
import com.obtetec.recognizer.Helpers.ADS.constants.AdsConstants
import com.obtetec.recognizer.Helpers.RemoteConstants
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.activities.Main
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.ServicesServer

/** What the tests and the start share: the local services, a tone at the microphone, and a clean slate after each test. */
abstract class AppHarness {
    private var server: ServicesServer? = null

    /** Starts the local stand-in of the outside services and points the app's settings at it. */
    fun startServices(): ServicesServer = ServicesServer().also {
        server = it
        AppConfig.spotifyApiUrl = it.url
        AppConfig.spotifyAccountsUrl = it.url
        AppConfig.lastFmApiUrl = it.url
        AppConfig.deezerApiUrl = it.url
        AppConfig.recognitionApiUrl = it.url
    }

    /** Starts Main, as the launcher does, and waits for the Spotify token it fetches. */
    fun startMain(): Main = Robolectric.buildActivity(Main::class.java).setup().get().also {
        waitFor("the Spotify token") { Main.tokenCompanion.isNotEmpty() }
    }

    /** The row at this position, laid out as on a large screen. */
    fun RecyclerView.row(position: Int): View {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 3000)
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /** The microphone hears a pure tone of this frequency (16 kHz mono PCM). */
    fun playTone(hz: Double) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        var position = 0L
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            val buffer = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN)
            repeat(sizeInBytes / 2) { buffer.putShort((8000 * sin(2 * PI * hz * position++ / 16000)).toInt().toShort()) }
            return sizeInBytes
        }
    })

    /** Runs the main looper, and lets background work go on, until the condition holds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what")
    }

    @After
    fun resetApp() {
        server?.close()
        ShadowAudioRecord.clearSource()
        System.clearProperty("ump.geography")
        ConsentHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        AdsConstants.mInterstitialAd = null
        AdsConstants.isInterstitialLoading = false
        RemoteConstants.totalCount = 4
        Main.tokenCompanion = ""
        Main.activitiesInFront = 0
    }
}
