/*
 * Builds the settings screen and wires each row in onCreate to an action: consent form,
 * subscription management, sharing, rating, dark mode, notification permission, support email and
 * web pages. Two result launchers are registered during onCreate and both are unregistered in
 * onDestroy. launchCall carries the subscription screen's result back from the consent flow.
 * requestNotificationPermissionLauncher feeds the permission outcome back into the notification
 * switch. Premium status and the dark-mode flag come from the injected DIComponent's
 * sharedPreferenceUtils, and each dialog is built on demand from a layout without keeping state in
 * the class.
 */
package com.obtetec.recognizer.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.obtetec.recognizer.Helpers.ADS.ConsentHelper
import com.obtetec.recognizer.Helpers.ADS.callbacks.gdprCallBack
import com.obtetec.recognizer.Helpers.Utils.AppConfig
import com.obtetec.recognizer.Helpers.koin.DIComponent
import com.obtetec.recognizer.R
import com.obtetec.recognizer.databinding.ActivitySettingsBinding
import org.koin.android.ext.android.inject

class Settings : AppCompatActivity() {
    private lateinit var binding: ActivitySettingsBinding
    /**
     * Set in onCreate from ConsentHelper.getInstance with the application context; launchCall's
     * callback also reads it to dismiss the consent dialog.
     */
    lateinit var googleMobileConseent: ConsentHelper
    private lateinit var requestNotificationPermissionLauncher: ActivityResultLauncher<String>
    /**
     * Assigned only by registerForSubsActivityResults, which must run before any launch and before
     * onDestroy unregisters it.
     */
    lateinit var launchCall: ActivityResultLauncher<Intent>
    /**
     * Koin resolves this lazily, but the isNightModeEnabled initializer reads it during
     * construction, so the Koin graph must already be started when the activity is created.
     */
    private val mainDic : DIComponent by inject()
    /**
     * Read once, when the activity is constructed, for the switch's first state. The dark-mode
     * handler reads the stored flag at each click, as recreate() comes only 1200 ms later.
     */
    private val isNightModeEnabled = mainDic.sharedPreferenceUtils.getBoolean("isNightModeEnabled", false)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding= ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // with(AppConfig) brings the insetsViews extension into scope; it is applied to the root
        // container because setDecorFitsSystemWindows(false) lets content draw behind the system
        // bars.
        with(AppConfig) { binding.mainSettings.insetsViews(0, 20, 1, 20) }
        enableEdgeToEdge()
        googleMobileConseent = ConsentHelper.getInstance(applicationContext)
        // registerForActivityResult must be called before the activity reaches STARTED, so both
        // launcher registrations happen here in onCreate.
        registerForSubsActivityResults()
        // The ad-settings row stays hidden unless the helper reports that consent can be changed;
        // when it is shown, a click reopens the consent form.
        if (googleMobileConseent.isUpdateConsentButtonRequired(this)) {
            binding.adSettings.visibility = View.VISIBLE
            binding.adSettings.setOnClickListener {
                try {
                    googleMobileConseent.updateConsent(this@Settings, object : gdprCallBack {
                        // Consent is settled; this screen stays as it is.
                        override fun onActionTaken() {}
                        // The subscription screen goes through launchCall rather than
                        // startActivity, so its result can close the consent dialog.
                        override fun onSubsBtnClicked() =
                            launchCall.launch(Intent(this@Settings, SubscriptionActivity::class.java))
                    })
                } catch (e: Exception) {
                    Log.e("Settings", "Error showing consent dialog", e)
                }
            }
        }
        // For premium users the status text turns amber, the arrow is hidden and the manage button
        // opens the store's subscription page; if no app can open it, only a stack trace is
        // printed.
        if (mainDic.sharedPreferenceUtils.premium) {
            binding.subscriptionCtaStatus.text = "subscription active"
            binding.subscriptionCtaStatus.setTextColor(getColor(R.color.amber))
            binding.subsArrow.visibility = View.GONE
            binding.manageSubsBtn.visibility = View.VISIBLE
            binding.manageSubsBtn.setOnClickListener {
                try {
                    startActivity(Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions")
                    ))
                } catch (e: ActivityNotFoundException) {
                    e.printStackTrace()
                }
            }
        }
        registerNotificationPermission()
        binding.optBack.setOnClickListener(View.OnClickListener { onBackPressedDispatcher.onBackPressed() })
        binding.shareTheApp.setOnClickListener(View.OnClickListener { openShare() })
        // Started with plain startActivity, so this screen never reads the subscription result
        // from this entry point.
        binding.goPro.setOnClickListener(View.OnClickListener {
            val intent = Intent(applicationContext, SubscriptionActivity::class.java)
            startActivity(intent)
        })
        binding.rateUs.setOnClickListener(View.OnClickListener { openRate() })
        binding.switchDarkMode.setChecked(isNightModeEnabled)
        binding.switchDarkMode.setOnClickListener(View.OnClickListener {
            try {
                // Branches on the stored flag, not the switch's own state. Example: stored true
                // gives switch off, MODE_NIGHT_NO and stored false, and the opposite holds when
                // the stored flag is false.
                if (mainDic.sharedPreferenceUtils.getBoolean("isNightModeEnabled", false)) {
                    binding.switchDarkMode.setChecked(false)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    mainDic.sharedPreferenceUtils.setBoolean("isNightModeEnabled", false)
                } else {
                    binding.switchDarkMode.setChecked(true)
                    AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    mainDic.sharedPreferenceUtils.setBoolean("isNightModeEnabled", true)
                }
                // The recreate is posted on the root view 1200 ms later so the new theme is
                // applied after the switch has moved.
                binding.root.postDelayed({ recreate() }, 1200)
            } catch (e: Exception) {
                println("exception $e")
            }
        })
        // A click has already toggled the switch, so when permission is already granted it is
        // forced back to checked before the toast.
        binding.switchNotifPermission.setOnClickListener(View.OnClickListener {
            if (!statusCheckPostNotificationPermission()) {
                callNotificationPermission()
            } else {
                binding.switchNotifPermission.setChecked(true)
                Toast.makeText(
                    applicationContext, "Permission Already Granted", Toast.LENGTH_LONG
                ).show()
            }
        })
        binding.contactUs.setOnClickListener(View.OnClickListener {
            sendEmail(
                this,
                "contact@musicapp.example",
                "Song Finder Android App Support",
                "\n\n App Version: 2.8.0.7 \n\n",
                "Contact Support"
            )
        })
        binding.privacyPolicy.setOnClickListener(View.OnClickListener {
            openUrl(
                this, "https://musicapp.example/privacy"
            )
        })
        binding.termsAndCondition.setOnClickListener(View.OnClickListener {
            openUrl(
                this, "https://musicapp.example/terms-and-conditions/"
            )
        })
        binding.appVersionName.text = "App Version : 2.8.0.7"
    }

    /**
     * Opens any URL with ACTION_VIEW and shows a toast instead of crashing when no app handles it.
     */
    fun openUrl(context: Context, url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No browser found", Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * Acts only on RESULT_OK with the extra subscriptionCheck true; a missing extra defaults to
     * false. On success it dismisses any open consent dialog and unregisters the launcher.
     */
    fun registerForSubsActivityResults(){
        launchCall = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val data = result.data
                val check = data?.getBooleanExtra("subscriptionCheck", false)
                if (check!!) {
                    googleMobileConseent.consentDialog?.dismiss()
                    launchCall.unregister()
                }
            }
        }
    }

    /**
     * Any change to the rating bar closes the dialog. The rating is truncated to an int, so 4 or 5
     * stars go to Rate(), while 3.5 becomes 3 and only shows the thank-you toast.
     */
    fun openRate() {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.pop_rate)
        val cancel_btn = dialog.findViewById<TextView>(R.id.p_cancel)
        val later = dialog.findViewById<Button>(R.id.p_later)
        val ratingBar = dialog.findViewById<RatingBar>(R.id.ratingBar)
        cancel_btn.setOnClickListener { dialog.dismiss() }
        ratingBar.setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            if (rating.toInt() > 3) {
                Rate()
            } else {
                Toast.makeText(
                    applicationContext,
                    "Thank You for rating the app, You can send us more details via email",
                    Toast.LENGTH_SHORT
                ).show()
            }
            dialog.dismiss()
        }
        later.setOnClickListener { dialog.dismiss() }
        // Full-width window with a transparent background, so the layout's own shape is what
        // shows.
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()
    }

    /**
     * Tries the store app's market: scheme first and falls back to the web store page when no app
     * handles it.
     */
    fun Rate() {
        var uri: Uri
        try {
            uri = Uri.parse("market://details?id=com.obtetec.recognizer")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            uri = Uri.parse("https://play.google.com/store/apps/details?id=com.obtetec.recognizer")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }
    }

    /**
     * The dialog is not cancelable, so only the cancel button closes it; the share button opens
     * the chooser and leaves the dialog open behind it.
     */
    fun openShare() {
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.pop_support)
        val cancel_btn = dialog.findViewById<TextView>(R.id.pop_cancel)
        val pop_share_btn = dialog.findViewById<TextView>(R.id.pop_share)
        cancel_btn.setOnClickListener { dialog.dismiss() }
        pop_share_btn.setOnClickListener {
            val share = Intent(Intent.ACTION_SEND)
            share.setType("text/plain")
            share.putExtra(
                Intent.EXTRA_TEXT,
                "Hey, try this app to Recognize and find songs:\n " + Uri.parse("https://musicapp.example")
            )
            startActivity(Intent.createChooser(share, "Share"))
        }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Uses ACTION_SENDTO with a mailto: URI inside a chooser, and shows a toast when no app can
     * take it.
     */
    fun sendEmail(
        context: Context, recipient: String, subject: String, body: String, chooserTitle: String
    ) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.setData(Uri.parse("mailto:")) // Only email apps handle this
        // EXTRA_EMAIL expects a String array, hence the one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(recipient))
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, body)
        try {
            context.startActivity(Intent.createChooser(intent, chooserTitle))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No email app found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The callback sets the switch to the grant result. On denial it calls
     * requestNotificationPermission, which chooses between asking again and sending the user to
     * system settings.
     */
    fun registerNotificationPermission() {
        requestNotificationPermissionLauncher = registerForActivityResult(
            ActivityResultContracts.RequestPermission(),
            ActivityResultCallback { isGranted: Boolean ->
                binding.switchNotifPermission.setChecked(isGranted)
                if (isGranted) {
                    Toast.makeText(this, "Permission granted ", Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, "Permission Denied", Toast.LENGTH_LONG).show()
                    requestNotificationPermission()
                }
            })
    }

    /**
     * Three cases: already granted shows only a toast; when a rationale should be shown, the
     * alert's OK asks again; otherwise the alert's OK opens the app's system details page.
     */
    fun requestNotificationPermission() {
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                this, "Notification Permission Already Granted", Toast.LENGTH_LONG
            ).show()
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
            // The relaunch happens only on API 33 and above; on lower versions OK just closes the
            // alert.
            showPermissionAlert { if (Build.VERSION.SDK_INT >= 33) requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS) }
        } else {
            showPermissionAlert {
                val intent = Intent()
                intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                val uri = Uri.fromParts("package", "com.obtetec.recognizer", null)
                intent.setData(uri)
                // NEW_TASK starts the system settings page in its own task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }
    }

    /**
     * Launches the system request only while POST_NOTIFICATIONS is not granted.
     */
    fun callNotificationPermission() {
        if (!statusCheckPostNotificationPermission()) {
            requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * True only when POST_NOTIFICATIONS is granted for this context.
     */
    fun statusCheckPostNotificationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this, Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Fills the shared alert layout with notification-permission texts. OK runs the given action
     * and then dismisses, while cancel, back or an outside tap only dismiss.
     */
    fun showPermissionAlert(function: () -> Unit) {
        val dialog = Dialog(this)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.dialog_permission_alert)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val title = dialog.findViewById<AppCompatTextView>(R.id.id_title_tv)
        title.text = "Notification Permission"
        val messageTv = dialog.findViewById<AppCompatTextView>(R.id.id_message_tv)
        messageTv.text = "Notification Permission was denied, Enable it in order to get notified when running background recognition."
        val cancel = dialog.findViewById<AppCompatTextView>(R.id.no_btn)
        cancel.text = "CANCEL"
        val ok = dialog.findViewById<AppCompatTextView>(R.id.yes_btn)
        ok.text = "OK"
        ok.setOnClickListener(View.OnClickListener {
            function()
            dialog.dismiss()
        })
        cancel.setOnClickListener(View.OnClickListener { dialog.dismiss() })
        dialog.setCancelable(true)
        dialog.show()
        // The width is set after show() so the window spans the full display width in pixels.
        val width = resources.displayMetrics.widthPixels
        dialog.window!!.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Both launchers are unregistered here, before super.onDestroy().
     */
    override fun onDestroy() {
        launchCall.unregister()
        requestNotificationPermissionLauncher.unregister()
        super.onDestroy()
    }

}
