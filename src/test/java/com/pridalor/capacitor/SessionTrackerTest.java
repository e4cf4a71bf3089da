package com.pridalor.capacitor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class SessionTrackerTest {
    private static final String SUB = "/api/sdk/apps/app1/subscriptions/p1";
    private static final String IAM =
            "{\"messages\":[{\"title\":\"Hi\",\"message\":\"Sale\",\"action_url\":\"%s\",\"hash\":\"m1\"}]}";

    private final SessionTracker tracker = SessionTracker.getInstance();
    private final MockWebServer server = new MockWebServer();
    /** How many of the next PUTs the server refuses. */
    private final AtomicInteger failPuts = new AtomicInteger();
    private volatile int iamCode = 200;
    private volatile String iamBody = "{}";
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The tracker is a process-wide singleton: each test starts from a fresh one's state.
        Constructor<SessionTracker> ctor = SessionTracker.class.getDeclaredConstructor();
        ctor.setAccessible(true);
        SessionTracker fresh = ctor.newInstance();
        for (Field f : SessionTracker.class.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("heartbeatRunnable")) {
                f.setAccessible(true);
                f.set(tracker, f.get(fresh));
            }
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                return "GET".equals(r.getMethod())
                        ? new MockResponse().setResponseCode(iamCode).setBody(iamBody)
                        : new MockResponse().setResponseCode(failPuts.getAndDecrement() > 0 ? 500 : 200);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        prefs = StPrefs.get(app);
        prefs.edit()
                .putString("apiUrl", "http://" + server.getHostName() + ":" + server.getPort())
                .putString("appId", "app1")
                .putString("personHash", "p1")
                .commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private ActivityController<Activity> start(Intent intent) {
        return Robolectric.buildActivity(Activity.class, intent).setup();
    }

    private static void idle(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Next request of this method, as "path body". */
    private String next(String method) throws Exception {
        while (true) {
            RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
            if (r == null) {
                return null;
            }
            if (method.equals(r.getMethod())) {
                return r.getPath() + " " + r.getBody().readUtf8();
            }
        }
    }

    private static String usage(long seconds) {
        return SUB + " {\"usage_duration_delta_seconds\":" + seconds + "}";
    }

    /** Waits for the in-app fetch thread, then runs what it posted to the main thread. */
    private static void awaitInApp() throws Exception {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("pridalor-iam")) {
                t.join(5000);
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void countsStartedActivitiesOnceAndIgnoresConfigChanges() throws Exception {
        tracker.configure(app);
        tracker.configure(app);
        ActivityController<Activity> a = start(null);
        tracker.onActivityStarted(a.get());
        assertTrue(tracker.isInForeground());
        assertSame(a.get(), tracker.findLiveActivity());
        idle(5000);
        a.recreate();
        idle(2000);
        assertTrue(tracker.isInForeground());
        a.pause().stop();
        assertFalse(tracker.isInForeground());
        assertNull(tracker.findLiveActivity());
        assertEquals(SUB + " {}", next("PUT"));
        assertEquals(usage(7), next("PUT"));
    }

    @Test
    public void sendsOneOpenPingOnceReadyEvenWhenConfiguredInForeground() throws Exception {
        prefs.edit().remove("appId").commit();
        tracker.configure(app);
        ActivityController<Activity> a = start(null);
        prefs.edit().putString("appId", "app1").commit();
        tracker.configure(app);
        idle(1000);
        a.pause().stop();
        assertEquals(SUB + " {}", next("PUT"));
        assertEquals(usage(1), next("PUT"));
    }

    @Test
    public void sendsWholeSecondsOnHeartbeatAndUnfocusAndCarriesTheRest() throws Exception {
        tracker.configure(app);
        ActivityController<Activity> a = start(null);
        idle(30000);
        // setup() itself moves the clock 30 ms past the start: 2750 ms after the heartbeat.
        idle(2720);
        a.pause().stop();
        assertEquals(750L, StPrefs.activeDurationMs(app));
        a = start(null);
        idle(1250);
        a.pause().stop();
        assertEquals(SUB + " {}", next("PUT"));
        assertEquals(usage(30), next("PUT"));
        assertEquals(usage(2), next("PUT"));
        assertEquals(usage(2), next("PUT"));
    }

    @Test
    public void endsSessionOnlyAfter30sWithNothingInForeground() throws Exception {
        tracker.configure(app);
        ActivityController<Activity> a = start(null);
        idle(1000);
        a.pause().stop();
        idle(20000);
        a = start(null);
        a.pause().stop();
        idle(20000);
        assertTrue(StPrefs.sessionValid(app));
        idle(10000);
        assertFalse(StPrefs.sessionValid(app));
        start(null);
        assertEquals(SUB + " {}", next("PUT"));
        assertEquals(usage(1), next("PUT"));
        assertEquals(SUB + " {}", next("PUT"));
    }

    @Test
    public void restoresSessionSavedWithinTimeout() throws Exception {
        StPrefs.saveSessionFocus(app, true, 1500L);
        idle(20000);
        tracker.configure(app);
        ActivityController<Activity> a = start(null);
        idle(500);
        a.pause().stop();
        assertEquals(usage(2), next("PUT"));
    }

    @Test
    public void clearsSessionSavedBeforeTimeout() throws Exception {
        StPrefs.saveSessionFocus(app, true, 1500L);
        idle(45000);
        tracker.configure(app);
        assertFalse(StPrefs.sessionValid(app));
        start(null);
        assertEquals(SUB + " {}", next("PUT"));
    }

    @Test
    public void reportsNotificationOpenOnResumeAndOpensTargetInBrowser() throws Exception {
        tracker.configure(app);
        Intent tap = new Intent().putExtra("hash", "h1").putExtra("targetUrl", "https://x.test/a");
        ActivityController<Activity> a = start(tap);
        Intent browser = shadowOf(a.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://x.test/a", browser.getDataString());
        assertFalse(a.get().getIntent().hasExtra("hash"));
        assertFalse(a.get().getIntent().hasExtra("targetUrl"));
        idle(1000);
        a.pause().stop();
        assertEquals(SUB + " {}", next("PUT"));
        assertEquals("/api/sdk/apps/app1/deliveries/h1 {\"opened\":true,\"clicked\":true}", next("PUT"));
        assertEquals(SUB + " {\"usage_duration_delta_seconds\":1,\"last_notification_hash\":\"h1\"}",
                next("PUT"));
    }

    @Test
    public void handledIntentUsesFallbackKeysAndLoadsInAppUrlsInWebView() throws Exception {
        tracker.configure(app);
        ActivityController<Activity> a = start(null);
        WebView web = new WebView(a.get());
        a.get().setContentView(web);
        tracker.handleNotificationIntent(a.get(), new Intent()
                .putExtra("delivery_hash", "h2").putExtra("action", "https://x.test/b")
                .putExtra("openInApp", "YES"));
        assertEquals("https://x.test/b", shadowOf(web).getLastLoadedUrl());
        assertEquals("h2", StPrefs.activeInfluenceHash(app));
        Intent used = a.get().getIntent();
        assertFalse(used.hasExtra("delivery_hash") || used.hasExtra("action") || used.hasExtra("openInApp"));
        tracker.handleNotificationIntent(a.get(), new Intent()
                .putExtra("st_in_app_url", "https://x.test/c").putExtra("targetUrl", "https://x.test/d"));
        assertEquals("https://x.test/c", shadowOf(web).getLastLoadedUrl());
        assertFalse(a.get().getIntent().hasExtra("targetUrl"));
        assertNull(shadowOf(a.get()).getNextStartedActivity());
        assertEquals(SUB + " {}", next("PUT"));
        assertEquals("/api/sdk/apps/app1/deliveries/h2 {\"opened\":true,\"clicked\":true}", next("PUT"));
    }

    @Test
    public void showsInAppMessageAndOkOpensItsUrl() throws Exception {
        iamBody = String.format(IAM, "https://x.test/promo");
        tracker.configure(app);
        ActivityController<Activity> a = start(null);
        assertEquals("/api/sdk/apps/app1/in-app?trigger=session_start&person_hash=p1 ", next("GET"));
        awaitInApp();
        assertEquals(iamBody, prefs.getString("iam_last_json", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sale", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("m1", StPrefs.activeInfluenceHash(app));
        assertEquals("https://x.test/promo", shadowOf(a.get()).getNextStartedActivity().getDataString());
    }

    @Test
    public void inAppMessageWithoutWebUrlHasNoOkAndFailedFetchKeepsLastJson() throws Exception {
        iamBody = String.format(IAM, "app://promo");
        tracker.configure(app);
        start(null);
        awaitInApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        iamCode = 500;
        tracker.configure(app);
        awaitInApp();
        assertEquals(iamBody, prefs.getString("iam_last_json", null));
    }

    @Test
    public void keepsFailedOperationsQueuedInOrderUntilNetworkReturns() throws Exception {
        failPuts.set(2);
        tracker.configure(app);
        ActivityController<Activity> a = start(null);
        assertEquals(SUB + " {}", next("PUT"));
        tracker.handleNotificationIntent(a.get(), new Intent().putExtra("hash", "h3"));
        assertEquals(SUB + " {}", next("PUT"));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(ShadowNetwork.newInstance(1));
        }
        assertEquals(SUB + " {}", next("PUT"));
        assertEquals("/api/sdk/apps/app1/deliveries/h3 {\"opened\":true,\"clicked\":true}", next("PUT"));
    }
}
