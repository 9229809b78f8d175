/*
 * Hosts the Flutter engine for the app. It registers the generated plugins and a set of hand-built
 * channels on that engine, then forwards Android callbacks (activity results, permission results,
 * new intents and face-check results) to the channel that owns them. The activity is also the
 * stream handler for the page and dialog streams: it sends the launch intent's code first, then
 * relays EventBus events to Flutter on the main thread. Lifecycle changes are reported to the
 * Application. Every lateinit channel is set in configureFlutterEngine, so callbacks that use a
 * channel need that to have run first.
 */
package com.neu.apps.feature

import android.content.Intent
import com.neu.apps.Application
import app.channel.CameraChannel
import app.channel.DialogStreamChannel
import app.channel.FacebookAnalyticsChannel
import app.channel.FcmChannel
import app.channel.LocalNotificationChannel
import app.channel.MixpanelChannel
import app.channel.NotificationPlugin
import app.channel.PageStreamPlugin
import app.channel.SmsRetrieverPlugin
import app.channel.SslPinningPlugin
import app.channel.RenrirexChannel
import app.channel.WebViewChannel
import app.event.DialogEvent
import app.event.EventBus
import app.event.PageEvent
import app.model.LifecycleState
import app.model.Page
import d.l.a.notify.NotificationHelper
import face.verification.sdk.FaceResult
import face.verification.sdk.ImageQualityDetector
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugins.GeneratedPluginRegistrant

/**
 * Acting as StreamHandler lets the page and dialog streams share one onListen, and acting as
 * ImageQualityDetector.Listener lets face results reach renrirexChannel.
 */
class MainActivity : FlutterActivity(),
    EventChannel.StreamHandler, ImageQualityDetector.Listener {
    /**
     * Holds the EventBus subscriptions made in onListen; they are released only in onDestroy.
     */
    private val disposables = CompositeDisposable()
    /**
     * Reading any of these lateinit fields before configureChannels assigns it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sslPinningChannel: SslPinningPlugin
    private lateinit var notificationChannel: NotificationPlugin
    private lateinit var mixpanelChannel: MixpanelChannel
    private lateinit var renrirexChannel: RenrirexChannel
    private lateinit var webViewChannel: WebViewChannel
    private lateinit var fcmChannel: FcmChannel
    private lateinit var facebookAnalytics: FacebookAnalyticsChannel
    private lateinit var pageChannel: PageStreamPlugin
    private lateinit var dialogChannel: DialogStreamChannel
    private lateinit var cameraChannel: CameraChannel
    private lateinit var smsRetrieverChannel: SmsRetrieverPlugin
    private lateinit var localNotificationChannel: LocalNotificationChannel

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Generated plugins are registered before the manual channels are set up.
        GeneratedPluginRegistrant.registerWith(flutterEngine) // register auto channels
        configureChannels(flutterEngine) // register manual channels.
    }

    override fun onResume() {
        (application as? Application)?.updateLifecycleState(LifecycleState.ACTIVE)
        super.onResume()
    }

    override fun onStop() {
        (application as? Application)?.updateLifecycleState(LifecycleState.STOP)
        super.onStop()
    }

    override fun onDestroy() {
        (application as? Application)?.updateLifecycleState(LifecycleState.DESTROYED)
        if (!disposables.isDisposed) {
            // Stops EventBus callbacks from writing to Flutter sinks once the activity is gone.
            disposables.dispose()
        }
        // Sends any queued analytics before the activity is torn down.
        mixpanelChannel.flushMixpanel()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        // Request codes pick the receiver. For example, 9 goes to cameraChannel, 12 goes to
        // renrirexChannel, and 10 falls through to super.
        when (requestCode) {
            7, 9 -> cameraChannel.onActivityResult(
                requestCode,
                resultCode,
                result
            )
            11, 12 -> renrirexChannel.onActivityResult(
                requestCode,
                resultCode,
                result
            )
            else -> super.onActivityResult(requestCode, resultCode, result)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Only request code 8 belongs to the camera channel; every other code goes to super.
        if (requestCode == 8) {
            cameraChannel.onRequestPermissionsResult(requestCode, permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A notification tap with action SELECT_NOTIFICATION reaches the running activity here and
        // completes the result that localNotificationChannel is holding.
        if (intent.action == "SELECT_NOTIFICATION") {
            localNotificationChannel.completePendingResult()
        }
    }

    private fun configureChannels(flutterEngine: FlutterEngine) {
        facebookAnalytics = FacebookAnalyticsChannel(flutterEngine, this)
        facebookAnalytics.registerChannel()

        fcmChannel = FcmChannel(flutterEngine)
        fcmChannel.registerChannel()

        pageChannel = PageStreamPlugin(flutterEngine)
        // pageChannel and dialogChannel both use this activity as their handler, so onListen tells
        // the two streams apart only by its arguments string.
        pageChannel.setStreamHandler(this)

        webViewChannel = WebViewChannel(flutterEngine)
        webViewChannel.setupChannel(this)

        dialogChannel = DialogStreamChannel(flutterEngine)
        dialogChannel.registerStreamHandler(this)

        cameraChannel = CameraChannel(flutterEngine, this)
        cameraChannel.registerChannel()

        smsRetrieverChannel = SmsRetrieverPlugin(flutterEngine, this)
        smsRetrieverChannel.registerChannel()

        sslPinningChannel = SslPinningPlugin(flutterEngine, this)
        sslPinningChannel.registerChannel()

        localNotificationChannel = LocalNotificationChannel(flutterEngine)
        localNotificationChannel.registerChannel(this)

        notificationChannel = NotificationPlugin(flutterEngine, this)
        notificationChannel.registerChannel()

        mixpanelChannel = MixpanelChannel(flutterEngine, this)
        mixpanelChannel.registerChannel()

        renrirexChannel = RenrirexChannel(flutterEngine, this, this)
        renrirexChannel.setupChannel()
    }

    /**
     * Cancelling does nothing here; subscriptions made on listen stay in disposables until
     * onDestroy.
     */
    override fun onCancel(arguments: Any?) {
    }

    override fun onListen(arguments: Any?, event: EventSink?) {
        // Non-String arguments are ignored. Both subscriptions are made on every listen, but each
        // one forwards only when the arguments match its key. For example, with "open_page",
        // PageEvents are sent and every DialogEvent is dropped.
        if (arguments is String) {
            // The launch intent is read again on each listen, so a code extra is sent again every
            // time a stream starts listening.
            val code = this.intent?.extras?.getString("code", null)
            if (code != null) {
                openByAction(code, event, arguments)
            }
            disposables.add(
                EventBus
                    .observeEvents(PageEvent::class.java)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (arguments == OPEN_PAGE) {
                            openPage(it.code, event)
                        }
                    })

            disposables.add(
                EventBus
                    .observeEvents(DialogEvent::class.java)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        if (arguments == OPEN_DIALOG) {
                            openDialog(it.code, event)
                        }
                    })
        }
    }

    private fun openPage(code: String, sink: EventSink?): Boolean {
        return try {
            // Any exception from parsing is sent to the stream as a FAILED error event rather than
            // thrown.
            val page = Page.parse(code)
            sink?.success(page.toJson())
            true
        } catch (e: Exception) {
            sink?.error("FAILED", "Error opening page", null)
            false
        }
    }

    private fun openDialog(code: String?, sink: EventSink?): Boolean {
        // Codes that isLoanNotification rejects are dropped without sending any event.
        if (!NotificationHelper.isLoanNotification(code)) {
            return false
        }
        return try {
            sink?.success(code)
            true
        } catch (e: Exception) {
            sink?.error("FAILED", "Error opening dialog", null)
            false
        }
    }

    private fun openByAction(code: String, event: EventSink?, key: String) {
        // The two keys differ, so at most one of these branches runs.
        if (key == OPEN_PAGE) {
            openPage(code, event)
        }
        if (key == OPEN_DIALOG) {
            openDialog(code, event)
        }
    }

    override fun onSuccess(result: FaceResult) {
        // Face detection results are passed straight to renrirexChannel.
        renrirexChannel.onSuccess(result)
    }

    override fun onFailure(ex: Exception) {
        renrirexChannel.onFailure(ex)
    }

    companion object {
        /**
         * These values are matched against the onListen arguments to pick the stream.
         */
        private const val OPEN_PAGE = "open_page"
        private const val OPEN_DIALOG = "open_dialog"
    }
}
