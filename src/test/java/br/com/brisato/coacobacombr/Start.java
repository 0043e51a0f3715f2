/*
 * Runs the whole app once so a person can watch it; it asserts nothing. open lets the splash delay
 * pass, reports what the TokenServer received and shows what the dashboard loads, and it runs for
 * the launcher intent and, when push properties are set, again for that push's notification. Each
 * call to open takes at most one registration from the server's queue.
 */
package br.com.brisato.coacobacombr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import tokenserver.TokenServer;

/**
 * The start, with Robolectric as Android and the token server stand-in as the app's server:
 * mvn -q test -Dtest=Start [-Dpush.title=... -Dpush.message=... -Dpush.link=...]
 * launches the app as the launcher does; a push given is then delivered, and its notification tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TokenServer server = new TokenServer(app.getString(R.string.app_server_url));
        try {
            // The package manager resolves the launcher activity from the manifest, so the app
            // starts where a tap on its icon would.
            open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), server);
            Map<String, String> push = new HashMap<>();
            // Only properties that are set become keys, so an unset one is missing from the data,
            // as in a push that lacks it.
            for (String key : new String[]{"title", "message", "link"}) {
                if (System.getProperty("push." + key) != null) {
                    push.put(key, System.getProperty("push." + key));
                }
            }
            if (!push.isEmpty()) {
                Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
                Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
                System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
                // The pending intent's saved intent is what a tap would start, so the app opens
                // again through the splash.
                open(shadowOf(notification.contentIntent).getSavedIntent(), server);
            }
        } finally {
            server.stop();
        }
    }

    private static void open(Intent intent, TokenServer server) throws Exception {
        Activity splash = show(intent);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        // Waits up to ten seconds; a missing registration is only reported and does not fail the
        // run.
        if (server.nextRegistration() == null) {
            System.out.println("token server: nothing received");
        }
        // If the splash started nothing, this intent is null and show throws.
        Activity dashboard = show(shadowOf(splash).getNextStartedActivity());
        System.out.println("the dashboard loads " + shadowOf((WebView) dashboard.findViewById(R.id.dashboard)).getLastLoadedUrl());
    }

    private static Activity show(Intent intent) throws ClassNotFoundException {
        System.out.println("screen: " + intent.getComponent().getClassName());
        // Passing the intent lets the activity read its extras; asSubclass throws if the named
        // class is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }
}
