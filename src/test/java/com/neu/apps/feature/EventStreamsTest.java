/*
 * Checks the page and dialog streams that MainActivity offers to Dart: events published on
 * EventBus reach a listener on the matching channel as replies once the main looper runs. The page
 * stream starts with the launch intent's code and turns a blank page name into an error. The
 * dialog stream passes only the loan codes. Destroying the activity stops delivery.
 */
package com.neu.apps.feature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.event.DialogEvent;
import app.event.EventBus;
import app.event.PageEvent;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EventStreamsTest {
    @Before
    public void subscribeAtOnce() {
        // The subscriptions are made on the io scheduler; here they are made before listen returns.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
    }

    @After
    public void reset() {
        // Restores the default io scheduler so the trampoline override does not leak into later
        // test classes.
        RxJavaPlugins.reset();
    }

    @Test
    public void pageStreamSendsTheLaunchCodeThenPublishedPages() {
        Intent launch = new Intent().putExtra("code", "loan-detail");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        DartExecutor.Replies events = controller.get().getFlutterEngine().getDartExecutor().listen("com.neu.apps/page", "open_page");
        EventBus.publish(new PageEvent("profile"));
        // A dialog event is not a page event, so it must not show up on this stream; the blank
        // page name after it is expected as an error reply, not a page.
        EventBus.publish(new DialogEvent("loan-approve"));
        EventBus.publish(new PageEvent(" "));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[{\"name\":\"loan-detail\"}, {\"name\":\"profile\"}, error FAILED: Error opening page]", events.toString());

        controller.destroy();
        EventBus.publish(new PageEvent("home"));
        shadowOf(Looper.getMainLooper()).idle();
        // Still three replies: after destroy the home page is no longer forwarded.
        assertEquals(3, events.size());
    }

    @Test
    public void dialogStreamSendsOnlyLoanDialogs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor.Replies events = activity.getFlutterEngine().getDartExecutor().listen("com.neu.apps/dialog", "open_dialog");
        // This launch intent has no code, so listening alone sends nothing.
        assertTrue(events.isEmpty());
        // The expected replies keep the four loan codes in publishing order and drop promo and the
        // null code without ending the stream.
        for (String code : new String[]{"loan-bill-h", "promo", "loan-bill-late", "loan-approve", "loan-bill-h3", null}) {
            EventBus.publish(new DialogEvent(code));
        }
        EventBus.publish(new PageEvent("profile"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[loan-bill-h, loan-bill-late, loan-approve, loan-bill-h3]", events.toString());
    }
}
