/*
 * Tracks app foreground sessions, the active time spent in them and notification or in-app message
 * opens, as a singleton that registers itself for activity lifecycle callbacks. Started activities
 * are counted, skipping configuration-change restarts. The first start opens or resumes a session
 * and starts a 30-second heartbeat. The last stop persists the accumulated time and schedules a
 * unique WorkManager job to end the session after the same timeout. Usage is reported as
 * whole-second deltas through StOperationRepo.putSubscription, with sub-second remainders carried
 * forward. Resumed activities have their notification extras consumed once, and in-app messages
 * are fetched on a background thread and shown as a dialog.
 */
package com.pridalor.capacitor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/** Foreground session + active duration + notification open capture. */
public final class SessionTracker implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "PridalorSession";
    private static final String WORK_NAME = "pridalor_session_end";
    /**
     * Heartbeat period; every tick flushes whole seconds of active time while the session stays in
     * the foreground.
     */
    private static final long USAGE_HEARTBEAT_MS = 30000L;
    /**
     * Used both as the WorkManager delay before a session ends and as the maximum age of saved
     * session state that restoreSessionFocus will accept.
     */
    public static final long SESSION_FOCUS_TIMEOUT_MS = 30000L;

    private static final SessionTracker INSTANCE = new SessionTracker();

    private Application app;
    private final AtomicBoolean lifecycleAttached = new AtomicBoolean(false);
    /**
     * Number of started activities, excluding restarts caused by configuration changes; its
     * transitions from 0 to 1 and from 1 to 0 drive onFocus and onUnfocused.
     */
    private int activityReferences = 0;
    /**
     * Set when an activity stops for a configuration change and cleared by the next start, so a
     * rotation neither decrements nor increments activityReferences and no focus change fires.
     */
    private boolean changingConfig = false;
    /**
     * Weak keys let destroyed activities be collected without explicit removal; iterating the
     * synchronized set needs a lock on the set itself.
     */
    private final Set<Activity> started =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>()));

    private boolean sessionValid = false;
    private boolean hasFocused = false;
    private boolean sessionOpenSent = false;
    /**
     * Start of the current focused span, or 0 when no span is being timed.
     */
    private long focusTimeMs = 0L;
    /**
     * Active milliseconds not yet reported; flushes subtract only whole seconds.
     */
    private long activeDurationMs = 0L;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main looper and reposts itself only while a session is open and an activity is
     * started, so it stops on its own after the app goes to the background.
     */
    private final Runnable heartbeatRunnable = new Runnable() {
        @Override
        public void run() {
            flushUsageDelta(app, "heartbeat");
            if (sessionValid && activityReferences > 0) {
                mainHandler.postDelayed(this, USAGE_HEARTBEAT_MS);
            }
        }
    };

    private SessionTracker() {}

    public static SessionTracker getInstance() {
        return INSTANCE;
    }

    /**
     * The application reference is updated on every call, but compareAndSet makes callback and
     * connectivity registration and session restore happen only once.
     */
    public synchronized void attach(Application application) {
        if (application == null) {
            return;
        }
        app = application;
        if (lifecycleAttached.compareAndSet(false, true)) {
            application.registerActivityLifecycleCallbacks(this);
            StConnectivity.register(application);
            restoreSessionFocus(application);
            Log.d(TAG, "lifecycle attached");
        }
    }

    /** First started activity that is not finishing, or null. */
    public Activity findLiveActivity() {
        // A synchronized set still requires manual locking for iteration, otherwise concurrent add
        // or remove could break the loop.
        synchronized (started) {
            for (Activity a : started) {
                if (a != null && !a.isFinishing()) {
                    return a;
                }
            }
        }
        return null;
    }

    public boolean isInForeground() {
        return activityReferences > 0;
    }

    public void handleNotificationIntent(Activity activity, Intent intent) {
        if (activity == null || intent == null) {
            return;
        }
        // Replacing the activity's intent lets checkActivityIntent read the extras of the new
        // notification intent instead of the old ones.
        activity.setIntent(intent);
        checkActivityIntent(activity);
    }

    /**
     * Drains queued operations, and if an activity is already started runs onFocus(true), which
     * opens a session tagged as a subscribe if none is open. It then retries the open ping, which
     * is only sent once StPrefs is ready.
     */
    public synchronized void configure(Context context) {
        if (context != null && context.getApplicationContext() instanceof Application) {
            attach((Application) context.getApplicationContext());
        }
        StOperationRepo.getInstance().drainAsync(context);
        if (activityReferences > 0) {
            onFocus(true);
        }
        maybeSendSessionOpen("configure");
        fetchInAppAsync(context, "session_start");
    }

    private void onFocus(boolean isResubscribe) {
        // Cancelling pending end work first keeps a session alive when the user returns within the
        // timeout.
        cancelSessionEndWork();
        long now = System.currentTimeMillis();
        if (!hasFocused) {
            hasFocused = true;
            // On the first focus of this instance, endSessionInternal stops the heartbeat and
            // finishes a session only if one is marked valid.
            endSessionInternal(app, false);
        }
        if (!sessionValid) {
            sessionValid = true;
            sessionOpenSent = false;
            focusTimeMs = now;
            activeDurationMs = 0L;
            Log.d(TAG, "session started subscribe=" + isResubscribe);
            maybeSendSessionOpen(isResubscribe ? "subscribe" : "focus");
            fetchInAppAsync(app, "session_start");
        } else {
            // Returning within an open session restarts the focus clock. The accumulated
            // duration is kept, with any span still running from an earlier focus.
            if (focusTimeMs > 0L) {
                // For example, a span focused at 1000 and refocused at 4000 adds 3000 ms before
                // the clock restarts at 4000.
                activeDurationMs += Math.max(0L, now - focusTimeMs);
            }
            focusTimeMs = now;
            maybeSendSessionOpen("refocus");
        }
        startHeartbeat();
        maybeCaptureNotificationOpen();
    }

    private void maybeSendSessionOpen(String reason) {
        // sessionOpenSent allows one open ping per session. It stays false while StPrefs is not
        // ready, so a later configure or refocus call retries.
        if (sessionOpenSent || !sessionValid || app == null || !StPrefs.ready(app)) {
            return;
        }
        sessionOpenSent = true;
        Log.d(TAG, "session open ping reason=" + reason);
        StOperationRepo.getInstance().putSubscription(app, "{}");
    }

    private void onUnfocused() {
        stopHeartbeat();
        if (!sessionValid) {
            scheduleSessionEndWork();
            return;
        }
        if (focusTimeMs > 0L) {
            long now = System.currentTimeMillis();
            activeDurationMs += Math.max(0L, now - focusTimeMs);
            focusTimeMs = 0L;
        }
        if (app != null) {
            // Saving the total lets restoreSessionFocus pick the session up if the process
            // restarts within the timeout.
            StPrefs.saveSessionFocus(app, true, activeDurationMs);
        }
        Log.d(TAG, "unfocused totalMs=" + activeDurationMs);
        flushUsageDelta(app, "unfocus");
        scheduleSessionEndWork();
    }

    private void restoreSessionFocus(Context context) {
        // A saved session is resumed only if it was saved within the timeout; for example, state
        // saved 10 s ago is restored, while state saved 45 s ago is cleared.
        if (context == null || !StPrefs.sessionValid(context)) {
            return;
        }
        long savedAt = StPrefs.get(context).getLong("sessionSavedAt", 0L);
        if (savedAt <= 0L || System.currentTimeMillis() - savedAt > SESSION_FOCUS_TIMEOUT_MS) {
            StPrefs.clearSessionFocus(context);
            return;
        }
        sessionValid = true;
        // Marked as already opened so a restored session sends no second open ping. focusTimeMs
        // stays 0, so the next onFocus only restarts the clock without adding time.
        sessionOpenSent = true;
        activeDurationMs = StPrefs.activeDurationMs(context);
        hasFocused = true;
        Log.d(TAG, "restored session activeMs=" + activeDurationMs);
    }

    public synchronized void endSessionFromWorker(Context context) {
        // Work that was already running when an activity started again leaves the session open.
        if (isInForeground()) {
            return;
        }
        endSessionInternal(context, true);
    }

    /**
     * Folds the running span into the total, flushes the whole seconds, then discards the rest.
     * For example, 2500 ms reports 2 s, and the 500 ms leftover is only logged before the counters
     * reset.
     */
    private synchronized void endSessionInternal(Context context, boolean fromWorker) {
        stopHeartbeat();
        if (!sessionValid) {
            return;
        }
        if (focusTimeMs > 0L) {
            activeDurationMs += Math.max(0L, System.currentTimeMillis() - focusTimeMs);
            focusTimeMs = 0L;
        }
        flushUsageDelta(context, fromWorker ? "worker" : "restart");
        long leftover = activeDurationMs;
        sessionValid = false;
        sessionOpenSent = false;
        activeDurationMs = 0L;
        if (context != null) {
            StPrefs.clearSessionFocus(context);
        }
        Log.d(TAG, "session ended leftoverMs=" + leftover + " worker=" + fromWorker);
    }

    private void flushUsageDelta(Context context, String reason) {
        // Shares the instance lock with the synchronized methods, because endSessionFromWorker may
        // call in from outside the main thread.
        synchronized (this) {
            if (context == null || !sessionValid) {
                return;
            }
            if (focusTimeMs > 0L) {
                long now = System.currentTimeMillis();
                activeDurationMs += Math.max(0L, now - focusTimeMs);
                // Moving focusTimeMs to now ensures the span just added is not counted again by
                // the next flush.
                focusTimeMs = now;
            }
            long seconds = activeDurationMs / 1000L;
            if (seconds < 1L) {
                return;
            }
            // Only whole seconds are sent. For example, 65400 ms sends 65 and keeps 400 ms for a
            // later flush.
            long usedMs = seconds * 1000L;
            activeDurationMs -= usedMs;
            StPrefs.saveSessionFocus(context, true, activeDurationMs);
            Log.d(TAG, "usage flush sec=" + seconds + " reason=" + reason);
            try {
                JSONObject body = new JSONObject();
                body.put("usage_duration_delta_seconds", seconds);
                String hash = StPrefs.activeInfluenceHash(context);
                if (hash != null && !hash.isEmpty()) {
                    // Links the usage delta to the notification that influenced the session, when
                    // one is recorded.
                    body.put("last_notification_hash", hash);
                }
                StOperationRepo.getInstance().putSubscription(context, body.toString());
            } catch (Exception e) {
                // If building or enqueuing the body fails, the subtracted milliseconds go back
                // into the in-memory total.
                activeDurationMs += usedMs;
                Log.w(TAG, "flushUsage enqueue: " + e.getMessage());
            }
        }
    }

    private void startHeartbeat() {
        // Removing first keeps at most one heartbeat pending, even when focus happens repeatedly.
        mainHandler.removeCallbacks(heartbeatRunnable);
        mainHandler.postDelayed(heartbeatRunnable, USAGE_HEARTBEAT_MS);
    }

    private void stopHeartbeat() {
        mainHandler.removeCallbacks(heartbeatRunnable);
    }

    private void scheduleSessionEndWork() {
        if (app == null) {
            return;
        }
        try {
            OneTimeWorkRequest work =
                    new OneTimeWorkRequest.Builder(SessionEndWorker.class)
                            .setInitialDelay(SESSION_FOCUS_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                            .build();
            WorkManager.getInstance(app)
                    .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, work);
        } catch (Exception e) {
            Log.w(TAG, "WorkManager schedule failed: " + e.getMessage());
        }
    }

    private void cancelSessionEndWork() {
        if (app == null) {
            return;
        }
        try {
            WorkManager.getInstance(app).cancelUniqueWork(WORK_NAME);
        } catch (Exception ignored) {}
    }

    /**
     * Reads the notification extras, reports the delivery as clicked and opens the target. The
     * extras are removed afterwards so a later resume with the same intent does not repeat the
     * report or the navigation.
     */
    private void checkActivityIntent(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = activity.getIntent();
        if (intent == null) {
            return;
        }
        String hash = intentExtraString(intent, "hash");
        if (hash == null || hash.isEmpty()) {
            // Falls back to delivery_hash when hash is absent, and to action when targetUrl is
            // absent.
            hash = intentExtraString(intent, "delivery_hash");
        }
        String stInApp = intentExtraString(intent, "st_in_app_url");
        String targetUrl = intentExtraString(intent, "targetUrl");
        if (targetUrl == null || targetUrl.isEmpty()) {
            targetUrl = intentExtraString(intent, "action");
        }
        String openInApp = intentExtraString(intent, "openInApp");
        boolean inApp = StUrlOpen.flagTruthy(openInApp);
        boolean emptyTarget = targetUrl == null || targetUrl.isEmpty();
        if (hash != null && !hash.isEmpty()) {
            StPrefs.setInfluenceClick(activity, hash);
            StOperationRepo.getInstance().putDelivery(activity, hash, true, true);
            intent.removeExtra("hash");
            intent.removeExtra("delivery_hash");
        }
        // The in-bridge URL takes precedence over targetUrl. The startsWith("http") check accepts
        // both http and https.
        if (stInApp != null && !stInApp.isEmpty() && stInApp.startsWith("http")) {
            StUrlOpen.loadInBridge(activity, stInApp);
            intent.removeExtra("st_in_app_url");
            intent.removeExtra("targetUrl");
            intent.removeExtra("action");
            intent.removeExtra("openInApp");
            return;
        }
        if (targetUrl != null && !targetUrl.isEmpty() && targetUrl.startsWith("http")) {
            // The openInApp extra, read through StUrlOpen.flagTruthy, chooses between opening
            // inside the app and opening externally.
            StUrlOpen.open(activity, targetUrl, inApp);
            intent.removeExtra("targetUrl");
            intent.removeExtra("action");
            intent.removeExtra("openInApp");
        } else {
            Log.d(TAG, "notification intent hash=" + (hash != null) + " targetUrlEmpty=" + emptyTarget);
        }
    }

    /**
     * Tries the string extra first, then falls back to any other stored type through
     * String.valueOf. For example, an Integer 5 becomes "5", while an empty value or the text
     * "null" is treated as absent.
     */
    private static String intentExtraString(Intent intent, String key) {
        if (intent == null || key == null) {
            return null;
        }
        try {
            String value = intent.getStringExtra(key);
            if (value != null && !value.isEmpty()) {
                return value;
            }
        } catch (Exception ignored) {}
        Bundle bundle = intent.getExtras();
        if (bundle == null || !bundle.containsKey(key)) {
            return null;
        }
        Object raw = bundle.get(key);
        if (raw == null) {
            return null;
        }
        String text = String.valueOf(raw);
        return (text.isEmpty() || "null".equals(text)) ? null : text;
    }

    private void maybeCaptureNotificationOpen() {
        /* Notification opens are captured in checkActivityIntent on resume. */
    }

    private void fetchInAppAsync(Context context, String trigger) {
        // Nothing is fetched until the SDK is ready and consent is given; the request runs on its
        // own thread because it is network I/O.
        if (context == null || !StPrefs.ready(context) || !StPrefs.consentOk(context)) {
            return;
        }
        final Context appCtx = context.getApplicationContext();
        final String t = trigger == null ? "session_start" : trigger;
        StOperationRepo.getInstance();
        new Thread(() -> {
            try {
                StHttp.Response r =
                        StHttp.request(
                                appCtx,
                                "GET",
                                "/api/sdk/apps/"
                                        + StPrefs.appId(appCtx)
                                        + "/in-app?trigger="
                                        + URLEncoder.encode(t, "UTF-8")
                                        + "&person_hash="
                                        + URLEncoder.encode(StPrefs.personHash(appCtx), "UTF-8"),
                                null);
                if (!r.ok()) {
                    return;
                }
                Log.d(TAG, "IAM fetch ok trigger=" + t + " bytes=" + r.body.length());
                // The latest response is kept in preferences before any attempt to display it.
                StPrefs.get(appCtx).edit().putString("iam_last_json", r.body).apply();
                maybeShowInApp(r.body);
            } catch (Exception e) {
                Log.d(TAG, "IAM fetch: " + e.getMessage());
            }
        }, "pridalor-iam").start();
    }

    /**
     * Only the first entry of messages is used. Because the title defaults to "Message", the empty
     * check fails only when the server sends an empty title and body.
     */
    private void maybeShowInApp(String json) {
        try {
            JSONObject root = new JSONObject(json == null ? "{}" : json);
            JSONArray msgs = root.optJSONArray("messages");
            if (msgs == null || msgs.length() == 0) {
                return;
            }
            JSONObject msg = msgs.getJSONObject(0);
            final String title = msg.optString("title", "Message");
            final String body = msg.optString("message", "");
            final String actionUrl = msg.optString("action_url", "");
            final String hash = msg.optString("hash", "");
            if (body.isEmpty() && title.isEmpty()) {
                return;
            }
            // Posted to the main looper because dialogs must be built on the UI thread and need a
            // started, non-finishing activity.
            new Handler(Looper.getMainLooper()).post(() -> {
                Activity act = findLiveActivity();
                if (act == null) {
                    return;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(act)
                        .setTitle(title)
                        .setMessage(body)
                        .setCancelable(true)
                        .setNegativeButton(android.R.string.cancel, null);
                // The OK button is added only for http or https action URLs. Clicking it records
                // the influence hash before launching the view intent.
                if (actionUrl != null && actionUrl.startsWith("http")) {
                    b.setPositiveButton(android.R.string.ok, (d, w) -> {
                        if (hash != null && !hash.isEmpty()) {
                            StPrefs.setInfluenceClick(act, hash);
                        }
                        try {
                            act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
                        } catch (Exception ignored) {}
                    });
                }
                try {
                    b.show();
                } catch (Exception e) {
                    Log.d(TAG, "IAM dialog: " + e.getMessage());
                }
            });
        } catch (Exception e) {
            Log.d(TAG, "IAM parse: " + e.getMessage());
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        // Duplicate start callbacks for the same activity are ignored so the count cannot drift
        // upward.
        if (started.contains(activity)) {
            return;
        }
        started.add(activity);
        if (!changingConfig) {
            if (activityReferences == 0) {
                onFocus(false);
            }
            activityReferences++;
        }
        changingConfig = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Runs on every resume; because handled extras are removed, each notification intent is
        // acted on once.
        checkActivityIntent(activity);
    }

    @Override public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {
        // Recorded before the removal check so the next start can see whether this stop was part
        // of a configuration change.
        changingConfig = activity.isChangingConfigurations();
        if (!started.remove(activity)) {
            return;
        }
        if (!changingConfig) {
            // Clamped at 0 so unbalanced stop callbacks cannot push the count negative.
            activityReferences = Math.max(0, activityReferences - 1);
            if (activityReferences == 0) {
                onUnfocused();
            }
        }
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override public void onActivityDestroyed(Activity activity) {}
}
