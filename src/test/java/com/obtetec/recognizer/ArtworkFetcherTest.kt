/*
 * Tests the callback API of ArtworkFetcher for Deezer and Spotify covers against the local
 * services. It also covers the fetcher's argument checks, its refusal of overlapping calls,
 * cancelRequests, and processDeezerResponse fed with raw JSON. Each call gets a fresh Answer that
 * records whichever callback fires. fetch waits for that callback, so one shared fetcher serves a
 * test's calls one after another.
 */
package com.obtetec.recognizer

import com.obtetec.recognizer.activities.Main
import com.obtetec.recognizer.services.ArtworkFetcher
import com.obtetec.recognizer.services.ArtworkFetcher.ArtworkResult
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ArtworkFetcherTest : AppHarness() {
    /**
     * One fetcher per test instance. A second fetch is refused while one is running, so each call
     * must complete or be cancelled before the next one starts.
     */
    private val fetcher = ArtworkFetcher(RuntimeEnvironment.getApplication())

    /**
     * Either callback sets done, so a finished Answer with null artwork and no error means the
     * fetcher reported that nothing was found.
     */
    private class Answer : ArtworkFetcher.ArtworkCallback {
        var done = false
        var artwork: ArtworkResult? = null
        var error: Exception? = null
        override fun onArtworkFetched(artworkResult: ArtworkResult?) { artwork = artworkResult; done = true }
        override fun onError(error: Exception) { this.error = error; done = true }
    }

    /**
     * Starts a call with a new Answer, polls until either callback has fired, and returns the
     * Answer for assertions.
     */
    private fun fetch(start: (Answer) -> Unit) = Answer().also { start(it); waitFor("the artwork") { it.done } }

    private fun deezer(id: String) = fetch { fetcher.fetchDeezerArtwork(id, it) }
    /**
     * Defaults to the token that Main holds, so tests that call spotify start Main first.
     */
    private fun spotify(id: String, token: String = Main.tokenCompanion) = fetch { fetcher.fetchSpotifyArtwork(id, token, it) }

    @Test
    fun coversComeFromDeezerAndImagesFromSpotify() {
        startServices()
        startMain()
        val base = "https://covers.example/"
        // The first field of ArtworkResult is url. Id 900001 fills both fields, 900004 has only
        // the 500 image and a null second field, and the unknown 123 gives null artwork with no
        // error.
        assertEquals(ArtworkResult(base + "900001/1000.jpg", base + "900001/250.jpg"), deezer("900001").artwork)
        assertEquals(ArtworkResult(base + "900004/500.jpg", null), deezer("900004").artwork)
        assertTrue(deezer("123").let { it.artwork == null && it.error == null })

        val images = "https://images.example/"
        // For Spotify the larger image comes first. When a track has only one image, as Lanterns
        // does, the same URL fills both fields. A track without images yields null, and a bad
        // token arrives through onError.
        assertEquals(ArtworkResult(images + "luna-harbor/tides-640.jpg", images + "luna-harbor/tides-300.jpg"), spotify("4TidesTrack00000000001").artwork)
        assertEquals(ArtworkResult(images + "luna-harbor/tides-640.jpg", images + "luna-harbor/tides-640.jpg"), spotify("5LanternsTrack00000002").artwork)
        assertTrue(spotify("7SunroomTrack000000004").let { it.artwork == null && it.error == null })
        assertTrue(spotify("4TidesTrack00000000001", "not-a-token").error != null)
    }

    @Test
    fun invalidOrOverlappingCallsFailAtOnceAndCancelFreesTheFetcher() {
        startServices()
        // Invalid input fails before the call returns: id "0", an empty track id and an empty
        // token each reach onError with IllegalArgumentException, so no waiting is needed.
        for (answer in listOf(Answer().also { fetcher.fetchDeezerArtwork("0", it) }, Answer().also { fetcher.fetchSpotifyArtwork("", "t", it) },
            Answer().also { fetcher.fetchSpotifyArtwork("4TidesTrack00000000001", "", it) })) {
            assertTrue(answer.error is IllegalArgumentException)
        }
        // While the first Deezer fetch is still in flight, a second call is refused at once with
        // IllegalStateException.
        val first = Answer().also { fetcher.fetchDeezerArtwork("900001", it) }
        val second = Answer().also { fetcher.fetchDeezerArtwork("900002", it) }
        assertFalse(first.done)
        assertTrue(second.error is IllegalStateException)
        // cancelRequests drops the pending call without running its callback, so first stays not
        // done, and it frees the fetcher for the next fetch.
        fetcher.cancelRequests()
        assertEquals("https://covers.example/900002/1000.jpg", deezer("900002").artwork?.url)
        assertFalse(first.done)
    }

    @Test
    fun withoutAnAlbumDeezerFallsBackToTheArtistPicture() {
        val answer = Answer()
        // With no album object, the artist's picture_big and picture_small fill the result in that
        // order.
        fetcher.processDeezerResponse(JSONObject("""{"artist":{"picture_big":"big","picture_small":"small"}}"""), answer)
        assertEquals(ArtworkResult("big", "small"), answer.artwork)
        // Presetting a result and seeing it become null proves that onArtworkFetched(null) is
        // called for an empty response, not skipped.
        fetcher.processDeezerResponse(JSONObject("{}"), answer.also { it.artwork = ArtworkResult("x", "y") })
        assertNull(answer.artwork)
    }
}
