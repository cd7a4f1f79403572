package com.obtetec.recognizer.Helpers.Utils

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/**
 * App-wide settings: the base URLs of the outside services (a run may point them elsewhere, such
 * as at a server on this machine) and the system-bar insets helpers.
 */
object AppConfig {
    var spotifyApiUrl = "https://api.spotify.com"
    var spotifyAccountsUrl = "https://accounts.spotify.com"
    var lastFmApiUrl = "http://ws.audioscrobbler.com"
    var deezerApiUrl = "https://api.deezer.com"
    var recognitionApiUrl = "https://api.musicapp.example"

    // Client credentials for the Spotify accounts service.
    var spotifyClientId = "YOUR_SPOTIFY_CLIENT_ID"
    var spotifyClientSecret = "YOUR_SPOTIFY_CLIENT_SECRET"

    /**
     * Pads the view by the system-bar insets plus the given extra dp on each side.
     */
    fun insetsViews(view: View, left: Int, top: Int, right: Int, bottom: Int) {
        val density = view.resources.displayMetrics.density
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(
                bars.left + (left * density).toInt(), bars.top + (top * density).toInt(),
                bars.right + (right * density).toInt(), bars.bottom + (bottom * density).toInt()
            )
            insets
        }
    }

    @JvmName("insetsViewsOf")
    fun View.insetsViews(left: Int, top: Int, right: Int, bottom: Int) =
        insetsViews(this, left, top, right, bottom)

    /**
     * Pads the view by the insets of the given type, on the flagged sides only.
     */
    fun insetsViews(view: View, type: Int, left: Boolean, top: Boolean, right: Boolean, bottom: Boolean) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(type)
            v.setPadding(
                if (left) bars.left else 0, if (top) bars.top else 0,
                if (right) bars.right else 0, if (bottom) bars.bottom else 0
            )
            insets
        }
    }
}
