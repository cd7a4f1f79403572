/*
 * Runs recognition end to end. Main's listen button starts RecognitionService, which hears the
 * tone that playTone supplies, asks the local server, stores a match through DatabaseHelper and
 * posts notification 1002. The tests then follow that notification to Finded, to a retry, or to an
 * error. The service is built by hand from the intent Main fired, and RECORD_AUDIO must be granted
 * before the tap, or Main requests it instead.
 */
package com.obtetec.recognizer

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.obtetec.recognizer.Helpers.DatabaseHelper
import com.obtetec.recognizer.activities.Finded
import com.obtetec.recognizer.activities.Main
import com.obtetec.recognizer.services.RecognitionService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecognitionTest : AppHarness() {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Shadow of the app's NotificationManager, from which runService reads the result
     * notification.
     */
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)!!)

    /** Taps listen on Main and runs the service it starts, until the recognition's notification is up. */
    private fun listen(beforeListening: () -> Unit = {}): Notification {
        val main = startMain()
        beforeListening()
        main.findViewById<View>(R.id.listenBtn).performClick()
        return runService(shadowOf(app).nextStartedService)
    }

    /**
     * Creates the service and sends it one start command. It then checks that the foreground
     * notification reads Listening…, polls until the service stops itself, and returns
     * notification 1002.
     */
    private fun runService(intent: Intent): Notification {
        val service = Robolectric.buildService(RecognitionService::class.java, intent).create().startCommand(0, 1)
        assertEquals("Listening…", shadowOf(shadowOf(service.get()).lastForegroundNotification).contentTitle)
        waitFor("the recognition to end") { shadowOf(service.get()).isStoppedBySelf }
        return notifications.getNotification(1002)
    }

    @Test
    fun aToneIsRecognisedStoredAndOpensTheFoundSong() {
        startServices()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // In the fixtures, 440 Hz matches Tides by Luna Harbor, and the stored find takes the
        // Deezer 1000 cover as its image.
        playTone(440.0)
        val result = listen()
        assertEquals("-> Tides by Luna Harbor", shadowOf(result).contentText)
        val find = DatabaseHelper(app).getH().single()
        assertEquals("Tides" to "Luna Harbor", find.songName to find.artistNames)
        assertEquals("https://covers.example/900001/1000.jpg", find.image)

        // Sending the content intent starts Finded, and its artist fragment receives the Spotify
        // artist id in its arguments.
        result.contentIntent.send()
        val finded = Robolectric.buildActivity(Finded::class.java, shadowOf(app).nextStartedActivity).setup().get()
        assertEquals("Tides", finded.findViewById<TextView>(R.id.songTitle).text)
        assertEquals("Luna Harbor", finded.findViewById<TextView>(R.id.title).text)
        val arguments = finded.supportFragmentManager.findFragmentById(R.id.artistContainer)!!.requireArguments()
        assertEquals("1LunaHarborArtist0000a", arguments.getString("song_artist_id"))
    }

    @Test
    fun withoutADeezerIdTheCoverComesFromSpotify() {
        startServices()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // 880 Hz matches a track without a Deezer id, so the stored image comes from Spotify.
        playTone(880.0)
        assertEquals("-> Night Train by The Copper Foxes", shadowOf(listen()).contentText)
        assertEquals("https://images.example/copper-foxes/static-640.jpg", DatabaseHelper(app).getH().single().image)
    }

    @Test
    fun listeningAsksForTheMicrophoneFirst() {
        startServices()
        // Without the permission granted, the tap asks for RECORD_AUDIO only and starts no
        // service.
        val main = Robolectric.buildActivity(Main::class.java).setup().get()
        main.findViewById<View>(R.id.listenBtn).performClick()
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).lastRequestedPermission.requestedPermissions.single())
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun silenceGivesNoMatchAndTryAgainListensAgain() {
        startServices()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // With no tone set the microphone hears silence, which gives No Match and stores nothing.
        val noMatch = listen()
        assertEquals("No Match", shadowOf(noMatch).contentTitle)
        assertTrue(DatabaseHelper(app).getH().isEmpty())

        // The Try Again action carries ACTION_TRY_AGAIN. A new tone is set before sending it, so
        // the service it starts matches 660 Hz this time.
        val tryAgain = noMatch.actions.single { it.title == "Try Again" }.actionIntent
        assertEquals("com.obtetec.recognizer.ACTION_TRY_AGAIN", shadowOf(tryAgain).savedIntent.action)
        playTone(660.0)
        tryAgain.send()
        assertEquals("-> Lanterns by Luna Harbor", shadowOf(runService(shadowOf(app).nextStartedService)).contentText)
    }

    @Test
    fun anUnreachableServerGivesTheErrorNotification() {
        val server = startServices()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        playTone(440.0)
        // The server is closed after Main starts but before the tap, so only the recognition
        // request fails.
        val error = listen { server.close() }
        assertEquals("Recognition Error", shadowOf(error).contentTitle)
        assertEquals("The recognition server could not be reached. Check your connection.", shadowOf(error).contentText)
        assertTrue(error.actions.any { it.title == "Try Again" })
    }
}
