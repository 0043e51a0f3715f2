/*
 * Drives the app's splash screen, dashboard and messaging service under Robolectric and checks
 * what they leave behind: started intents, WebView settings and client callbacks, notifications,
 * stored preferences and the registrations a local TokenServer records. A TokenServer is created
 * on app_server_url before each test and stopped after, so the app's HTTP posts reach it, and each
 * registration can be awaited with nextRegistration. The helpers build the activities and the
 * service directly and call their callbacks by hand, because nothing here loads pages or delivers
 * pushes. Within a test, the app and the checks meet in the preference file that prefs reads.
 */
package br.com.brisato.coacobacombr;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboWebSettings;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import tokenserver.TokenServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * JUnit makes a new instance for each test, so both fields are read afresh from the
     * application Robolectric provides for that test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This is the same preference file the app uses, so a test can read the token and push link
     * that the app stores.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(app.getString(R.string.arquivo_preferencia_key), Context.MODE_PRIVATE);
    private TokenServer server;

    @Before
    public void startServer() throws Exception {
        server = new TokenServer(app.getString(R.string.app_server_url));
    }

    @After
    public void stopServer() {
        // Every test binds the same port from the same URL, so the server must be stopped here or
        // the next test's constructor fails to bind.
        server.stop();
    }

    private DashBoardActivity dashboard() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // WebView and permission work in onCreate has already run.
        return Robolectric.buildActivity(DashBoardActivity.class).setup().get();
    }

    private static WebView webView(DashBoardActivity dashboard) {
        return dashboard.findViewById(R.id.dashboard);
    }

    private void receive(Map<String, String> data) {
        // Calls onMessageReceived directly on a created service; no push goes through Firebase.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void splashOpensTheDashboardAfterThreeSecondsAndFinishes() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Robolectric's main looper is paused, so idleFor moves its clock on. At 2900 ms nothing
        // has started, and the next 100 ms, reaching 3000 ms, must start the dashboard, which pins
        // the delay to that window.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(DashBoardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashStoresAndSendsAFetchedTokenThenSendsTheStoredOne() throws Exception {
        // setup() runs onCreate, which fetches a token and posts it; nextRegistration below waits
        // up to ten seconds for that post.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        String token = prefs.getString(app.getString(R.string.arquivo_preferencia_token), "");
        assertFalse(token.isEmpty());
        // The trailing space matches the space before the count in the server's line, so only the
        // exact token passes, not a longer one that begins with it.
        assertTrue(server.nextRegistration().contains("id_agencia=" + app.getString(R.string.id_agencia) + " token=" + token + " "));

        // onNewToken is called by hand here; the next splash must then post this token instead of
        // a freshly fetched one.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("rotated-token");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertTrue(server.nextRegistration().contains(" token=rotated-token "));
    }

    @Test
    public void dashboardLoadsTheWebAppAndShowsTheSpinnerWhileAPageLoads() {
        DashBoardActivity dashboard = dashboard();
        WebView webView = webView(dashboard);
        View loading = dashboard.findViewById(R.id.loading);
        // Exactly one permission, fine location, must be requested when the dashboard is created.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(dashboard).getLastRequestedPermission().requestedPermissions);
        assertEquals(app.getString(R.string.dominio_com_http), shadowOf(webView).getLastLoadedUrl());
        // The cast holds because Robolectric gives each WebView a RoboWebSettings.
        RoboWebSettings settings = (RoboWebSettings) webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getDatabaseEnabled() && settings.getGeolocationEnabled());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView loads nothing, so the client's callbacks are called directly to
        // watch the spinner and the page swap visibility.
        client.onPageStarted(webView, app.getString(R.string.dominio_com_http), null);
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, loading.getVisibility());
        client.onPageFinished(webView, app.getString(R.string.dominio_com_http));
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
    }

    @Test
    public void dashboardKeepsTheAppsLinksAndOpensOthersInTheBrowser() {
        DashBoardActivity dashboard = dashboard();
        WebView webView = webView(dashboard);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Taking that intent off the queue leaves only the browser intents for the checks below.
        shadowOf(dashboard).getNextStartedActivity(); // the permission request

        // false keeps the link inside the WebView, and no activity may be started for it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://apps.vendor.example/apps/" + app.getString(R.string.dominio_sem_http) + "/agenda"));
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        // another host, then another path on the app's own host
        for (String url : new String[]{"https://example.org/apps/home", "https://apps.vendor.example/loja"}) {
            // true means the client handled the link itself, by starting an ACTION_VIEW intent for
            // the same URL.
            assertTrue(client.shouldOverrideUrlLoading(webView, url));
            Intent browser = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(url, browser.getDataString());
        }
        // With checking on, startActivity throws when nothing handles the intent. The test expects
        // true and no exception for a scheme with no handler, so the client must deal with that
        // failure itself.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "nohandler:x"));
    }

    @Test
    public void dashboardGrantsGeolocationOnlyToHttpsOriginsOnTheAppsHost() {
        WebChromeClient chrome = shadowOf(webView(dashboard())).getWebChromeClient();
        List<Boolean> granted = new ArrayList<>();
        // The upper-case host must still pass, http and other hosts must be refused, and a null
        // origin must be refused without throwing.
        for (String origin : new String[]{"https://APPS.vendor.example", "http://apps.vendor.example", "https://example.org", null}) {
            chrome.onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> {
                granted.add(allow);
                // retain must always be false, so the grant is never remembered and each prompt
                // decides again.
                assertFalse(retain);
            });
        }
        // Four entries in loop order also prove the callback runs exactly once for each origin.
        assertEquals(Arrays.asList(true, false, false, false), granted);
    }

    @Test
    public void dashboardBackWalksTheWebViewHistoryThenLeaves() {
        DashBoardActivity dashboard = dashboard();
        // Two history entries make canGoBack true, so the first back press returns to the first
        // entry instead of finishing.
        shadowOf(webView(dashboard)).pushEntryToHistory(app.getString(R.string.dominio_com_http));
        shadowOf(webView(dashboard)).pushEntryToHistory("https://apps.vendor.example/apps/home/agenda");
        dashboard.onBackPressed();
        assertFalse(dashboard.isFinishing());
        assertEquals(app.getString(R.string.dominio_com_http), webView(dashboard).getUrl());
        // With no history left, back falls through to finishing the activity.
        dashboard.onBackPressed();
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void pushPostsTheNotificationAndStoresTheLink() {
        receive(Map.of("title", "Oferta", "message", "Veja a promo", "link", "apps/home/promo"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The app posts under id 0, which is what this looks up.
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("Default", notification.getChannelId());
        // The channel itself must exist, not only be named on the notification, since Android 8
        // and later show nothing for an unknown channel.
        assertEquals("Default", manager.getNotificationChannel("Default").getId());
        assertEquals("Oferta", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Veja a promo", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        // A tap opens the splash screen, which leads on to the dashboard that reads the stored
        // link.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("apps/home/promo", prefs.getString(app.getString(R.string.arquivo_preferencia_push_link), null));
    }

    @Test
    public void dashboardOpensAPushedLinkOnce() {
        receive(Map.of("link", "apps/home/promo"));
        // The stored path is joined to the app's host, and the preference is removed, so the next
        // open loads the default address again.
        assertEquals("https://apps.vendor.example/apps/home/promo", shadowOf(webView(dashboard())).getLastLoadedUrl());
        assertFalse(prefs.contains(app.getString(R.string.arquivo_preferencia_push_link)));
    }

    @Test
    public void pushWithoutALinkClearsTheStoredOne() {
        receive(Map.of("link", "apps/home/promo"));
        // A push without a link removes the link stored before it, so the dashboard falls back to
        // dominio_com_http.
        receive(Map.of("title", "Oi"));
        assertEquals(app.getString(R.string.dominio_com_http), shadowOf(webView(dashboard())).getLastLoadedUrl());
    }
}
