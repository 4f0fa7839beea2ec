/*
 * Helpers that stand in for the Android host in the Robolectric tests. They give the test
 * application, drain the main looper, register local broadcast receivers and run IntentServices
 * synchronously. Receivers registered through listen are kept in a static list so that reset can
 * unregister them, so each test that listens must call reset afterwards, as PlaylistManagerTest
 * does in its @After. runNext takes the next started service intent, checks its class, and runs it
 * through run.
 */
package com.bravorio.lagufirmanoffline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Does the host's part in tests: runs started services and collects local broadcasts. */
final class Host {
    /**
     * Every receiver registered through listen, held until reset unregisters them all.
     */
    private static final List<BroadcastReceiver> receivers = new ArrayList<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        // Runs every task queued on the paused main looper, such as broadcasts posted by
        // LocalBroadcastManager and pending layout passes.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Intent> listen(String... actions) {
        // The returned list fills as matching broadcasts arrive, so callers read it only after
        // idle or run.
        final List<Intent> received = new ArrayList<>();
        listen(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, actions);
        return received;
    }

    static void listen(BroadcastReceiver receiver, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
    }

    /** LocalBroadcastManager outlives each test's application, so its receivers are dropped. */
    static void reset() {
        for (BroadcastReceiver receiver : receivers) {
            // Unregisters each stored receiver so none of them sees a later test's broadcasts.
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        }
        receivers.clear();
    }

    /** Takes the next intent that the app started, runs the named service with it, and idles. */
    static <T extends IntentService> Intent runNext(Class<T> serviceClass) {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Fails the test if the app's next started service is of a different class than the one
        // expected.
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        run(serviceClass, intent);
        return intent;
    }

    static <T extends IntentService> void run(Class<T> serviceClass, Intent intent) {
        // Runs the service's create, handle and destroy steps synchronously on the test thread;
        // the following idle then delivers any broadcasts it queued.
        Robolectric.buildIntentService(serviceClass, intent).create().handleIntent().destroy();
        idle();
    }
}
