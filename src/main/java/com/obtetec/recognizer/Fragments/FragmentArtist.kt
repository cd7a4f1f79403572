/*
 * Shows an artist's details: top tracks from the Spotify Web API, a biography from Last.fm, and a
 * button that opens the artist in Spotify. onCreateView inflates the layout, looks up the views,
 * and starts both loads in parallel on a scope tied to the view. Each loader wraps a one-shot
 * Volley request in a cancellable coroutine and parses the JSON off the main thread. It then
 * switches to the main thread to fill the list or the bio text. The view fields set in
 * initializeViews are shared by all later steps, and onDestroyView cancels pending loads before
 * the root view is dropped.
 */
package com.obtetec.recognizer.Fragments

import android.content.ActivityNotFoundException
import android.content.ContentValues.TAG
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.obtetec.recognizer.Class.AdapterSong
import com.obtetec.recognizer.Constructors.Song
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.R
import com.obtetec.recognizer.activities.Main

import java.net.URLEncoder
import java.util.Locale

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.plus
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class FragmentArtist : Fragment() {

    /**
     * Root view of the inflated layout, not a generated binding. It is null before onCreateView
     * and after onDestroyView, so every lookup and update goes through nullable calls.
     */
    private var _binding: View? = null
    private var txBio : TextView? = null
        private var txFully : TextView? = null
    private var readMore : ImageView? = null
    private var ArtistName : TextView? = null
    private var TopSongs : TextView? = null
    private var recycleSongs: RecyclerView? = null
    private var CopyRight : TextView? = null
    private var listenSpotify : Button? = null
    /**
     * Decides which way the next "read more" click toggles. It is false until the first click, and
     * readMore flips it on every click.
     */
    private var currentState= false
    private val binding get() = _binding
    private var adapterSong: AdapterSong? = null
    /**
     * Logs failures that escape coroutines launched in fragmentScope. The loaders already catch
     * their own exceptions, so this only sees what gets past them.
     */
    private val errorHandler = CoroutineExceptionHandler { _, throwable ->
        Log.e("Fragment_Artist", "Coroutine error", throwable)
    }

    /**
     * Built lazily on first use from the view lifecycle scope's context, plus a SupervisorJob so
     * one failing child does not cancel its siblings, plus errorHandler. Its first access must
     * come after the view lifecycle owner exists, and onCreateView satisfies this.
     */
    val fragmentScope: CoroutineScope by lazy { viewLifecycleOwner.lifecycleScope + SupervisorJob() + errorHandler }
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
            _binding = inflater.inflate(R.layout.tabbed_dialog_info, container, false)
                initializeViews()
                // Without arguments nothing is loaded, and the list and bio keep their layout
                // state. Missing keys become empty strings, so an empty id still builds a request
                // URL.
                arguments?.let { bundle ->
                        val artistId = bundle.getString("song_artist_id", "")
                        val artistName = bundle.getString("artist_name", "")

                        fragmentScope.launch {
                                try {
                                        // coroutineScope waits for both async children. Each
                                        // loader catches its own exceptions, so one failed request
                                        // normally leaves the other to finish and fill its part of
                                        // the screen.
                                        coroutineScope {
                                            val loadTopTracks = async { loadArtistTopTracks(artistId) }
                                            val loadDescription = async { loadArtistDescription(artistName) }

                    // Wait both
                                            loadTopTracks.await()
                                            loadDescription.await()
                                            }
                                } catch (e: Exception) {
                                    Log.e("Fragment_Artist", "Error loading artist data", e)
                                }
                            }
                    }

        return  binding
    }

    /**
     * Must run after _binding is set. Each lookup yields null if the layout lacks that id.
     */
    private fun initializeViews() {
        txBio = binding?.findViewById(R.id.bio)
            txFully = binding?.findViewById(R.id.read_more_lastfm)
            readMore = binding?.findViewById<ImageView>(R.id.show_more)
            ArtistName = binding?.findViewById(R.id.title)
            TopSongs = binding?.findViewById(R.id.topTracksTitle)
            recycleSongs = binding?.findViewById(R.id.recycler_view)
            CopyRight = binding?.findViewById(R.id.copyRight)
            listenSpotify = binding?.findViewById<Button>(R.id.listenOnBtn)
    }

    /**
     * Tries the spotify: URI first and falls back to the https page only on
     * ActivityNotFoundException. Any other failure from the first startActivity skips the fallback
     * and reaches the outer catch, which logs and shows the toast. A null or empty id shows the
     * toast without launching anything.
     */
    fun openSpotifyArtist(artistID: String?) {
            if (!isAdded) return
            try {
                if (artistID.isNullOrEmpty()) {
                        showErrorToast()
                            return
                    }

                // Try to open artist in Spotify app first
                val spotifyIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("spotify:artist:$artistID")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                // Fall back to browser if Spotify app isn't installed
                val webIntent = Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse("https://open.spotify.com/artist/$artistID")
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    }

                try {
                        startActivity(spotifyIntent)
                    } catch (e: ActivityNotFoundException) {
                        try {
                                startActivity(webIntent)
                            } catch (e: Exception) {
                            Log.e("Fragment_Artist", "Error opening web browser", e)
                                showErrorToast()
                            }
                    }
            } catch (e: Exception) {
                Log.e("Fragment_Artist", "Error opening Spotify", e)
                    showErrorToast()
                }
        }

    /**
     * Checks isAdded because requireContext throws once the fragment is detached.
     */
    fun showErrorToast() {
            if (!isAdded) return
            Toast.makeText(
                requireContext(),
                "Unable to open Spotify",
                Toast.LENGTH_SHORT
            ).show()
        }

    /**
     * Runs on the IO dispatcher and returns without touching the UI when the request fails or
     * yields no body. For id "abc" the URL is spotifyApiUrl followed by
     * "/v1/artists/abc/top-tracks?country=us".
     */
    suspend fun loadArtistTopTracks(artistId: String) {
            return withContext(Dispatchers.IO) {
                try {
                        val url = "${AppConfig.spotifyApiUrl}/v1/artists/$artistId/top-tracks?country=us"

                        val jsonResponse = suspendCancellableCoroutine<String?> { continuation ->
                                val queue = Volley.newRequestQueue(requireContext())

                                // Volley calls this once, with exactly one of response and error
                                // non-null. Stopping the queue here ends its threads, since this
                                // is its only request. Resuming with null makes the elvis below
                                // leave withContext early.
                                val request = createSpotifyRequest(url) { response, error ->
                                        queue.stop()
                                        when {
                                            error != null -> {
                                                Log.e("Fragment_Artist", "Error loading tracks", error)
                                                        continuation.resume(null) {}
                                                    }
                                            response != null -> continuation.resume(response) {}
                                            else -> continuation.resume(null) {}
                                        }
                                    }

                                // Each loader owns its own queue, so cancelling everything in it
                                // only drops this request; the queue is stopped once its one
                                // request answers or is cancelled, which ends its threads.
                                continuation.invokeOnCancellation {
                                        request.cancel()
                                            queue.cancelAll { true }
                                            queue.stop()
                                    }

                                queue.add(request)
                            } ?: return@withContext

                        // jsonResponse is non-null here because the null case already returned,
                        // and processTracksResponse relies on that when it uses `!!`.
                        val songs = processTracksResponse(jsonResponse)

                        // UI work moves to Main and rechecks isAdded, because the fragment may
                        // have been detached while the request was running.
                        withContext(Dispatchers.Main) {
                                if (isAdded) {
                                        updateRecyclerView(songs)
                                    }
                            }
                    } catch (e: Exception) {
                        Log.e("Fragment_Artist", "Error in loadArtistTopTracks", e)
                    }
            }
        }

    /**
     * Has the same shape as loadArtistTopTracks, but produces the bio text.
     * processDescriptionResponse can also return null, and updateDescription then leaves the views
     * unchanged.
     */
    suspend fun loadArtistDescription(artistName: String) {
            withContext(Dispatchers.IO) {
                try {
                        val url = buildLastFmUrl(artistName)

                        val jsonResponse = suspendCancellableCoroutine<String?> { continuation ->
                                val queue = Volley.newRequestQueue(requireContext())
                                val request = createLastFmRequest(url) { response, error ->
                                        queue.stop()
                                        when {
                                            error != null -> {
                                                    Log.e("Fragment_Artist", "Error loading description", error)
                                                        continuation.resume(null) {}
                                                    }

                                            response != null -> continuation.resume(response) {}
                                            else -> continuation.resume(null) {}
                                        }
                                    }

                                continuation.invokeOnCancellation {
                                        request.cancel()
                                            queue.cancelAll { true }
                                            queue.stop()
                                    }

                                queue.add(request)
                            } ?: return@withContext

                        val description = processDescriptionResponse(jsonResponse)

                        withContext(Dispatchers.Main) {
                                if (isAdded) {
                                        updateDescription(description)
                                    }
                            }
                    } catch (e: Exception) {
                        Log.e("Fragment_Artist", "Error in loadArtistDescription", e)
                    }
                }
        }

    /**
     * Reads the id from arguments at click time. A missing key does nothing, while an empty string
     * reaches openSpotifyArtist and shows the error toast.
     */
    fun setupSpotifyButton() {
            listenSpotify?.setOnClickListener {
                arguments?.getString("song_artist_id")?.let { artistId ->
                        openSpotifyArtist(artistId)
                    }
            }
        }

    /**
     * The title comes straight from arguments, so it appears even when the Last.fm request fails.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
                arguments?.let { bundle ->
                    val artistName = bundle.getString("artist_name")
                    artistName?.let {
                            ArtistName?.text = it
                        }
                }
            setupSpotifyButton()
        }

    override fun onDestroyView() {
            // Cancels pending loads before the view reference is cleared, so callbacks can't reach
            // views that are gone; the scope itself stays usable for the next view.
            fragmentScope.coroutineContext.cancelChildren()
            _binding = null
            super.onDestroyView()
        }

    /**
     * Returns an empty list when the body isn't JSON or lacks a "tracks" array. If a later element
     * isn't an object, the songs parsed before it are kept and the rest are dropped.
     */
    fun processTracksResponse(jsonResponse: String?): java.util.ArrayList<Song> {
            val list = java.util.ArrayList<Song>()
            try {
                val results: JSONArray = JSONObject(jsonResponse!!).getJSONArray("tracks")

                for (i in 0 until results.length()) {
                    val track = results.getJSONObject(i)
                    list += parseSongFromJson(track)
                }

            } catch (e: JSONException) {
                Log.e("Fragment_Artist", "Error processing tracks response", e)
            }

            return list
        }

    /**
     * Each field falls back to "" independently, so a track without album art still keeps its name
     * and artists.
     */
    fun parseSongFromJson(track: JSONObject): Song {
            val image = try {
                    // Uses the first entry of the album's image list.
                    track.getJSONObject("album").getJSONArray("images").getJSONObject(0).getString("url")
                } catch (e: Exception) { "" }

            val songName = try { track.getString("name") } catch (e: Exception) { "" }
            val url = try {
                    // getString returns the text "null" for a JSON null, which is mapped to ""
                    // here. For example, {"preview_url": null} gives an empty url.
                    track.getString("preview_url").takeIf { it != "null" } ?: ""
                } catch (e: Exception) { "" }

            val artistNames = try {
                    buildArtistString(track.getJSONArray("artists"))
                } catch (e: Exception) { "" }

            // The track's id goes into Song's trackTime field.
            val trackId = try { track.getString("id") } catch (e: Exception) { "" }

            return Song(image, url, songName, artistNames, trackId, false)
        }

    @Throws(JSONException::class)
    fun buildArtistString(artists: JSONArray): String {
        return buildString {
            for (j in 0 until artists.length()) {
                val artist = artists.getJSONObject(j)
                if (j > 0) append(" · ")
                append(artist.getString("name"))
            }
        }
    }

    /**
     * Returns null when there is no body or no "artist" key, so nothing on screen changes.
     * Otherwise it returns the bio content, or the fixed fallback text when content is empty or
     * parsing fails. Logging uses the TAG constant imported from ContentValues rather than
     * "Fragment_Artist".
     */
    fun processDescriptionResponse(jsonResponse: String?): String? {
            try {
                if (jsonResponse.isNullOrEmpty()) {
                        Log.w(TAG, "Empty response received from Last.fm API")
                            return null
                    }

                val json = JSONObject(jsonResponse)

                if (!json.has("artist")) {
                    Log.w(TAG, "No artist data in response: $jsonResponse")
                        return null
                }

                val artist = json.getJSONObject("artist")
                // optJSONObject and optString avoid throwing when "bio" or "content" is absent.
                // They yield an empty string, which selects the fallback text.
                val bio = artist.optJSONObject("bio")
                val content = bio?.optString("content") ?: ""

                return if (content.isNotEmpty()) {
                        content
                    } else {
                        "Artist bio unvailable"
                    }

            } catch (e: JSONException) {
                Log.e(TAG, "Error  artist description", e)
                    return "Artist bio unvailable"
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected error processing artist description", e)
                    return "Artist bio unvailable"
            }
        }


    /**
     * Puts the same string into both the short and the full text, then shows the full view and the
     * toggle. The listener passes currentState as it stands at click time.
     */
    fun updateDescription(content: String?) {
            if (!isAdded) return

                content?.let {
                    txBio?.text = it
                        txFully?.text = it
                        txFully?.visibility = View.VISIBLE
                        readMore?.visibility = View.VISIBLE
                        readMore?.setOnClickListener { readMore(currentState) }
                }
        }

    /**
     * The argument is the state before the flip. Starting from false, the first click hides the
     * full text, shows txBio and rotates the arrow to 180 degrees. The second click reverses this
     * and returns the arrow to 0.
     */
    fun readMore(close: Boolean) {
            currentState = !currentState

                if (close) {
                    txBio?.visibility = View.GONE
                        txFully?.visibility = View.VISIBLE
                        readMore?.animate()?.rotation(0f)?.start()
                } else {
                    txFully?.visibility = View.GONE
                        txBio?.visibility = View.VISIBLE
                        readMore?.animate()?.rotation(180f)?.start()
                }
        }

    /**
     * Builds a new adapter on each call instead of updating the old one. The section title and the
     * Spotify button become visible once tracks arrive, even if the list is empty.
     */
    private fun updateRecyclerView(songs: java.util.ArrayList<Song>) {
            if (!isAdded) return

                adapterSong = AdapterSong(requireContext(), songs)
                recycleSongs?.apply {
                setHasFixedSize(true)
                    layoutManager = LinearLayoutManager(context)
                    itemAnimator = null
                    adapter = adapterSong
                }
            TopSongs?.visibility = View.VISIBLE
                listenSpotify?.visibility = View.VISIBLE
        }

    /**
     * The callback gets the body or the error, never both. The bearer value from
     * Main.tokenCompanion is read each time Volley asks for headers, not when this object is
     * created.
     */
    fun createSpotifyRequest(url: String, callback: (String?, VolleyError?) -> Unit): StringRequest {
            return object : StringRequest(
                Request.Method.GET, url,
                Response.Listener { response -> callback(response, null) },
                Response.ErrorListener { error -> callback(null, error) }
            ) {
                override fun getHeaders(): Map<String, String> = mapOf(
                    "Authorization" to "Bearer ${Main.tokenCompanion}",
                    "Content-Type" to "application/x-www-form-urlencoded; charset=UTF-8",
                    "Host" to "api.spotify.com",
                    "Connection" to "Keep-Alive"
                )
            }
        }

    /**
     * Follows the same callback contract as createSpotifyRequest but sends only a Content-Type
     * header.
     */
    fun createLastFmRequest(url: String, callback: (String?, VolleyError?) -> Unit): StringRequest {
            return object : StringRequest(
                Request.Method.GET, url,
                Response.Listener { response -> callback(response, null) },
                Response.ErrorListener { error -> callback(null, error) }
            ) {
                override fun getHeaders(): Map<String, String> = mapOf(
                    "Content-Type" to "application/json; utf-8"
                )
            }
        }

    fun buildLastFmUrl(artistName: String): String {
            // Form-encoded, e.g. "Daft Punk" becomes "Daft+Punk" and "&" becomes "%26".
            val encodedName = URLEncoder.encode(artistName, "UTF-8")
            // Language code of the device's default locale, such as "en", sent as the lang
            // parameter.
            val language = Locale.getDefault().language
            return "${AppConfig.lastFmApiUrl}/2.0/?method=artist.getInfo&api_key=YOUR_LASTFM_API_KEY&artist=$encodedName&format=json&lang=$language"
        }
}
