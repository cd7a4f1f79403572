/*
 * Looks up cover art URLs for a track from the Deezer or Spotify web API through a Volley queue,
 * and hands them to an ArtworkCallback. Each fetch method checks its inputs, claims one shared
 * AtomicBoolean, and queues a tagged GET request. Both the success and error listeners release the
 * flag before doing anything else. Successful JSON goes to the matching process method, which
 * picks a full-size and a thumbnail URL and reports an ArtworkResult, or null when the reply has
 * nothing usable. Because the flag is shared, only one fetch of either kind can be pending at a
 * time.
 */
package com.obtetec.recognizer.services

import android.content.Context
import android.util.Log
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONException
import org.json.JSONObject

class ArtworkFetcher(private val context: Context) {

    private val TAG = "ArtworkFetcher"

    // Created on first use
    val requestQueue: RequestQueue by lazy {
        // Built from the application context so the queue holds no activity. cancelRequests also
        // reads this property, so it creates the queue if no fetch has run yet.
        Volley.newRequestQueue(context.applicationContext)
    }

    // Synchronization for operations
    private val isOperationInProgress = AtomicBoolean(false)

    /**
     * Every outcome reaches the callback; nothing is returned or thrown. Bad input and a busy
     * fetcher call onError at once, before any request is queued.
     */
    fun fetchDeezerArtwork(deezerId: String, callback: ArtworkCallback) {
        // Input validation
        if (deezerId.isEmpty() || deezerId == "0") {
            callback.onError(IllegalArgumentException("Invalid Deezer ID"))
            return
        }

        // Prevent concurrent operations
        if (!isOperationInProgress.compareAndSet(false, true)) {
            // compareAndSet tests and claims the flag in one step, so two racing calls cannot both
            // pass. The loser is refused, not queued.
            Log.d(TAG, "Artwork fetch already in progress, ignoring request")
            callback.onError(IllegalStateException("Artwork fetch already in progress"))
            return
        }

        val url = "${AppConfig.deezerApiUrl}/track/$deezerId"
        val request = JsonObjectRequest(
            Request.Method.GET, url, null,
            Response.Listener { response ->
                isOperationInProgress.set(false)
                // The flag was cleared before parsing, so a throw caught here still leaves the
                // fetcher free for the next call.
                try {
                    processDeezerResponse(response, callback)
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing Deezer response", e)
                    callback.onError(e)
                }
            },
            Response.ErrorListener { error ->
                isOperationInProgress.set(false)
                Log.e(TAG, "Error fetching Deezer artwork", error)
                callback.onError(error)
            }
        )

        // Add a tag to the request for cancellation if needed
        request.tag = "artwork_fetch"
        requestQueue.add(request)
    }

    fun fetchSpotifyArtwork(spotifyId: String, token: String, callback: ArtworkCallback) {
        // Input validation
        if (spotifyId.isEmpty() || spotifyId == "0") {
            callback.onError(IllegalArgumentException("Invalid Spotify ID"))
            return
        }

        if (token.isEmpty()) {
            callback.onError(IllegalArgumentException("Empty Spotify token"))
            return
        }

        // Prevent concurrent operations
        if (!isOperationInProgress.compareAndSet(false, true)) {
            Log.d(TAG, "Artwork fetch already in progress, ignoring request")
            callback.onError(IllegalStateException("Artwork fetch already in progress"))
            return
        }

        val url = "${AppConfig.spotifyApiUrl}/v1/tracks/$spotifyId"
        val jsonRequest = object : JsonObjectRequest(
            Request.Method.GET, url, null,
            Response.Listener { response ->
                isOperationInProgress.set(false)
                try {
                    processSpotifyResponse(response, callback)
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing Spotify response", e)
                    callback.onError(e)
                }
            },
            Response.ErrorListener { error ->
                isOperationInProgress.set(false)
                Log.e(TAG, "Error fetching Spotify artwork", error)
                callback.onError(error)
            }
        ) {
            // Spotify expects the access token as a bearer header
            override fun getHeaders(): MutableMap<String, String> {
                return hashMapOf("Authorization" to "Bearer $token")
            }
        }

        // Add a tag to the request for cancellation if needed
        jsonRequest.tag = "artwork_fetch"
        requestQueue.add(jsonRequest)
    }

    fun processDeezerResponse(response: JSONObject, callback: ArtworkCallback) {
        // optString returns an empty string for a missing key, hence the isNotEmpty filters. An
        // album holding only cover and cover_medium gives (cover, cover_medium). An album with
        // none of the keys still yields ArtworkResult(null, null), not a null result.
        val album = response.optJSONObject("album")
        if (album != null) {
            // Try to get the best quality artwork available
            val coverXl = album.optString("cover_xl").takeIf { it.isNotEmpty() }
                ?: album.optString("cover_big").takeIf { it.isNotEmpty() }
                ?: album.optString("cover").takeIf { it.isNotEmpty() }

            // Get a smaller version for thumbnail use
            val coverSmall = album.optString("cover_medium").takeIf { it.isNotEmpty() }
                ?: album.optString("cover_small").takeIf { it.isNotEmpty() }

            callback.onArtworkFetched(ArtworkResult(coverXl, coverSmall))
        } else {
            // No album information found
            val artist = response.optJSONObject("artist")
            // The artist is consulted only when the album object is absent, not when it exists but
            // lacks cover keys.
            if (artist != null) {
                // As fallback, at least get the artist image
                val artistPicture = artist.optString("picture_xl").takeIf { it.isNotEmpty() }
                    ?: artist.optString("picture_big").takeIf { it.isNotEmpty() }
                    ?: artist.optString("picture").takeIf { it.isNotEmpty() }

                val artistThumb = artist.optString("picture_medium").takeIf { it.isNotEmpty() }
                    ?: artist.optString("picture_small").takeIf { it.isNotEmpty() }

                callback.onArtworkFetched(ArtworkResult(artistPicture, artistThumb))
            } else {
                callback.onArtworkFetched(null)
            }
        }
    }

    /**
     * getJSONObject throws JSONException if an image entry is not an object; the fetch listener
     * catches it and passes it to onError.
     */
    @Throws(JSONException::class)
    fun processSpotifyResponse(response: JSONObject, callback: ArtworkCallback) {
        val album = response.optJSONObject("album")
        if (album != null) {
            val images = album.optJSONArray("images")
            // Index 0 becomes the full-size URL and index 1 the thumbnail. With a single image,
            // both fields get the same URL. A missing url key gives an empty string rather than
            // null.
            if (images != null && images.length() > 0) {
                // Get largest image first
                val largestUrl = images.getJSONObject(0).optString("url")

                // Get a medium size for thumbnail if available
                val thumbUrl = if (images.length() > 1) {
                    images.getJSONObject(1).optString("url")
                } else {
                    largestUrl
                }

                callback.onArtworkFetched(ArtworkResult(largestUrl, thumbUrl))
            } else {
                callback.onArtworkFetched(null)
            }
        } else {
            callback.onArtworkFetched(null)
        }
    }

    // Cancel any pending requests
    fun cancelRequests() {
        requestQueue.cancelAll("artwork_fetch")
        // Volley delivers no response for cancelled requests, so their listeners never clear the
        // flag. Resetting it here lets the next fetch start.
        isOperationInProgress.set(false)
    }

    interface ArtworkCallback {
        // Return both the full-size and thumbnail URLs
        fun onArtworkFetched(artworkResult: ArtworkResult?)
        /**
         * Receives both input-validation exceptions and Volley errors, so callers cannot assume a
         * network cause.
         */
        fun onError(error: Exception)
    }

    /**
     * Either field may be null (Deezer, no matching key) or empty (Spotify, image without url).
     */
    data class ArtworkResult(
        val url: String?,
        val thumbUrl: String?
    )
}
