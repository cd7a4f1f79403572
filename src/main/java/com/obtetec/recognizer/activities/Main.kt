package com.obtetec.recognizer.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.obtetec.recognizer.Helpers.ADS.ConsentHelper
import com.obtetec.recognizer.Helpers.ADS.callbacks.gdprCallBack
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.R
import com.obtetec.recognizer.services.RecognitionService
import org.json.JSONObject
import org.koin.android.ext.android.inject

class Main : AppCompatActivity() {
    private val mainDic: DIComponent by inject()
    private lateinit var consentHelper: ConsentHelper
    private lateinit var launchCall: ActivityResultLauncher<Intent>
    private lateinit var recordPermissionLauncher: ActivityResultLauncher<String>

    companion object {
        /** The Spotify Web API access token, fetched at start by client credentials. */
        var tokenCompanion = ""

        /** Counted by MainApplication: the app's activities now resumed. */
        var activitiesInFront = 0

        fun isInBackground() = activitiesInFront == 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // A purchase made from the consent dialog closes that dialog.
        launchCall = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data?.getBooleanExtra("subscriptionCheck", false) == true) {
                consentHelper.consentDialog?.dismiss()
            }
        }
        recordPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startRecognition()
            else Toast.makeText(this, "Microphone permission is needed to recognise songs", Toast.LENGTH_LONG).show()
        }

        findViewById<View>(R.id.listenBtn).setOnClickListener {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                startRecognition()
            } else {
                recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
            }
        }
        findViewById<View>(R.id.historyBtn).setOnClickListener { startActivity(Intent(this, FindedHistory::class.java)) }
        findViewById<View>(R.id.settingsBtn).setOnClickListener { startActivity(Intent(this, Settings::class.java)) }

        consentHelper = ConsentHelper.getInstance(applicationContext)
        consentHelper.obtainConsentAndShow(this, object : gdprCallBack {
            // Ads may be requested now: the first interstitial starts loading.
            override fun onActionTaken() = mainDic.admobInterstitialAds.loadAgainInterstitialAd(this@Main)

            override fun onSubsBtnClicked() = launchCall.launch(Intent(this@Main, SubscriptionActivity::class.java))
        })
        fetchSpotifyToken()
    }

    private fun startRecognition() {
        ContextCompat.startForegroundService(this, Intent(this, RecognitionService::class.java))
    }

    private fun fetchSpotifyToken() {
        val queue = Volley.newRequestQueue(this)
        val request = object : StringRequest(
            Request.Method.POST, "${AppConfig.spotifyAccountsUrl}/api/token",
            { response -> queue.stop(); tokenCompanion = JSONObject(response).getString("access_token") },
            { error -> queue.stop(); Log.e("Main", "Spotify token request failed", error) }
        ) {
            override fun getHeaders(): Map<String, String> {
                val credentials = "${AppConfig.spotifyClientId}:${AppConfig.spotifyClientSecret}"
                return mapOf("Authorization" to "Basic " + Base64.encodeToString(credentials.toByteArray(), Base64.NO_WRAP))
            }

            override fun getParams(): Map<String, String> = mapOf("grant_type" to "client_credentials")
        }
        queue.add(request)
    }
}
