/*
 * Posts a notification showing a Message's title and body on the "neu_default" channel, creating
 * that channel first on Android O and later. Also loads fonts from assets and marks four fixed
 * message ids as loan notifications.
 */
package d.l.a.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import app.model.Message
import com.neu.apps.R

object NotificationHelper {
    fun loadBoldFont(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/fazz_neue_bold.otf")
    }

    fun loadRegularFont(context: Context): Typeface {
        return Typeface.createFromAsset(context.assets, "fonts/fazz_neue_regular.otf")
    }

    /**
     * A null id, or any id not in this list, returns false.
     */
    fun isLoanNotification(messageId: String?): Boolean {
        return when(messageId) {
            "loan-bill-h", "loan-bill-late", "loan-approve", "loan-bill-h3" -> true
            else -> false
        }
    }

    fun showNotification(context: Context, notif: Message, intent: PendingIntent?, id: Int?) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "neu_default",
                "Acme",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Acme Notification Channel"
                enableLights(true)
                lightColor = Color.BLUE
                setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            // Creating a channel whose id already exists keeps the settings the user has changed,
            // so repeating this on every call does not reset them.
            notificationManager.createNotificationChannel(notificationChannel)
        }

        val notificationBuilder = NotificationCompat.Builder(context, "neu_default").apply {
            setSmallIcon(R.mipmap.ic_launcher)
            this.setContentTitle(notif.title)
            this.setContentText(notif.body)
            this.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            this.setAutoCancel(true)
            // BigTextStyle lets the full body show when the notification is expanded, rather than
            // only the single collapsed line.
            this.setStyle(NotificationCompat.BigTextStyle().bigText(notif.body))
            if(intent != null) {
                this.setContentIntent(intent)
            }
        }

        // With a null id nothing is shown, although the channel above has still been created.
        if(id != null) {
            notificationManager.notify(id, notificationBuilder.build())
        }
    }
}
