/*
 * Builds and posts the app's notifications: a silent ongoing status notification returned to the
 * caller, plus result, no-match and error notifications posted directly. The three posted kinds go
 * through createBaseNotificationBuilder, which sets the shared content, style and auto-cancel and
 * picks sound or silence from Main.isInBackground(). They are then posted by showNotification
 * under one fixed ID, so each new outcome replaces the one before. Tapping opens Finded or Main
 * through an activity PendingIntent. The no-match and error kinds add a Try Again action that
 * sends ACTION_TRY_AGAIN to RecognitionService.
 */
package com.obtetec.recognizer.services

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import com.obtetec.recognizer.R
import com.obtetec.recognizer.activities.Finded
import com.obtetec.recognizer.activities.Main

class NotificationHelper(private val context: Context) {

    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    companion object {
        /**
         * Result, no-match and error notifications share this ID, so at most one of them is shown
         * at a time, and cancelling it removes whichever is showing.
         */
        private const val NOTIFICATION_ID_RESULT = 1002

        /**
         * PendingIntent identity ignores extras and intent flags. Reusing a request code with
         * FLAG_UPDATE_CURRENT therefore updates the existing PendingIntent's extras rather than
         * making a new one. The status, no-match and error taps all share this code for Main.
         */
        private const val REQUEST_CODE_DETAILS = 100
        private const val REQUEST_CODE_TRY_AGAIN = 101
        private const val REQUEST_CODE_VIEW_SONG = 102
    }


    /**
     * Affiche une notification avec les résultats de reconnaissance
     */
    fun showResultNotification(
        songTitle: String,
        songArtist: String,
        extras: Map<String, String?>
    ) {
        // Create an intent to launch the Results activity with the song details
        val intent = Intent(context, Finded::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("TITLE", songTitle)
            putExtra("ARTIST", songArtist)
            // Extras are applied after TITLE and ARTIST, so a map entry with either key overwrites
            // the parameter. Null values are stored as null String extras.
            extras.forEach { (key, value) ->
                putExtra(key, value)
            }
        }

        //Create pending Intent with open activity
        val pendingIntent = PendingIntent.getActivity(
            context,
            REQUEST_CODE_VIEW_SONG,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build the notification
        val contentTitle = "⭐Song Found!"
        // For songTitle "Song A" and songArtist "Band B" this gives "-> Song A by Band B".
        val contentText = "-> $songTitle by $songArtist"

        // The tap and the View Details action added next share this pendingIntent, so both open
        // the same Finded screen with the same extras.
        val notificationBuilder = createBaseNotificationBuilder(
            title = contentTitle,
            text = contentText,
            pendingIntent = pendingIntent
        )


        //add view-song action button
        notificationBuilder.addAction(
            NotificationCompat.Action(
                R.drawable.baseline_mic_24,
                "View Details",
                pendingIntent
            )
        )

        // Show the notification
        showNotification(NOTIFICATION_ID_RESULT, notificationBuilder)
    }


    /**
     * Returns the notification without posting it, leaving the caller to show it. It is ongoing,
     * alerts only once and stays silent, so repeated updates with new text make no sound.
     */
    fun createStatusNotification(title: String, content: String): Notification {
        val intent = Intent(context, Main::class.java).apply {
            // SINGLE_TOP brings an existing Main at the top forward instead of creating another
            // instance.
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val pendingIntent = PendingIntent.getActivity(
            context,
            REQUEST_CODE_DETAILS,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // This channel and the results channel must already exist on Android 8 and above, or the
        // notification is not shown.
        return NotificationCompat.Builder(context, "com.obtetec.recognizer.status")
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(R.drawable.baseline_mic_24)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true) // Ensure this is always silent
            .build()
    }


    /**
     * Affiche une notification pour une reconnaissance sans résultat
     */
    fun showNoMatchNotification() {
        val intent = Intent(context, Main::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            REQUEST_CODE_DETAILS,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build base notification
        val notificationBuilder = createBaseNotificationBuilder(
            title = "No Match",
            text = "Sorry, we couldn't identify that song. Try again?",
            pendingIntent = pendingIntent
        )

        // Add action to try again
        val tryAgainIntent = Intent(context, RecognitionService::class.java).apply {
            action = "com.obtetec.recognizer.ACTION_TRY_AGAIN"
            // With FLAG_UPDATE_CURRENT, each new no-match or error notification rewrites this
            // extra in the shared try-again PendingIntent.
            putExtra("TIMESTAMP", System.currentTimeMillis())
        }

        // A service PendingIntent hands the intent to RecognitionService when the action is
        // tapped, without opening any screen.
        val tryAgainPendingIntent = PendingIntent.getService(
            context,
            REQUEST_CODE_TRY_AGAIN,
            tryAgainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Add try again action
        notificationBuilder.addAction(
            NotificationCompat.Action(
                R.drawable.baseline_mic_24,
                "Try Again",
                tryAgainPendingIntent
            )
        )


        // Show the notification
        showNotification(NOTIFICATION_ID_RESULT, notificationBuilder)
    }

    /**
     * Affiche une notification d'erreur avec options de réessai
     */
    fun showErrorNotification(errorMessage: String) {
        val intent = Intent(context, Main::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            context,
            REQUEST_CODE_DETAILS,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Create base notification
        val notificationBuilder = createBaseNotificationBuilder(
            title = "Recognition Error",
            text = errorMessage,
            pendingIntent = pendingIntent
        )

        // Add action to try again
        val tryAgainIntent = Intent(context, RecognitionService::class.java).apply {
            action = "com.obtetec.recognizer.ACTION_TRY_AGAIN"
            putExtra("TIMESTAMP", System.currentTimeMillis())
        }

        val tryAgainPendingIntent = PendingIntent.getService(
            context,
            REQUEST_CODE_TRY_AGAIN,
            tryAgainIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Add try again action
        notificationBuilder.addAction(
            NotificationCompat.Action(
                R.drawable.baseline_mic_24,
                "Try Again",
                tryAgainPendingIntent
            )
        )

        // Show notification
        showNotification(NOTIFICATION_ID_RESULT, notificationBuilder)
    }

    /**
     * Crée un builder de notification avec des configurations de base
     */
    fun createBaseNotificationBuilder(
        title: String,
        text: String,
        pendingIntent: PendingIntent
    ): NotificationCompat.Builder {
        // Priority, sound and vibration set on the builder govern only devices below Android 8;
        // from Android 8 on, the channel's settings apply.
        val builder = NotificationCompat.Builder(context, "com.obtetec.recognizer.results")
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setSmallIcon(R.drawable.baseline_mic_24)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setOngoing(false)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // Enhance notification based on app state
        if (Main.isInBackground()) {
            // Vibration pattern: no delay, vibrate 250 ms, pause 250 ms, vibrate 250 ms.
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setVibrate(longArrayOf(0, 250, 250, 250))
        } else {
            // If app is in foreground
            builder.setSilent(true)
        }

        return builder
    }

    /**
     * Affiche une notification avec le builder fourni
     */
    fun showNotification(id: Int, builder: NotificationCompat.Builder) {
        // Posting with an ID already showing updates that notification in place.
        notificationManager.notify(id, builder.build())
    }

    /**
     * Cancels a notification by ID
     */
    fun cancelNotification(id: Int) {
        notificationManager.cancel(id)
    }

    /**
     * Cancels all notifications
     */
    fun cancelAllNotifications() {
        notificationManager.cancelAll()
    }

}
