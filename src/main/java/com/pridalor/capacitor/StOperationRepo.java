package com.pridalor.capacitor;

import android.content.Context;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Persisted queue of subscription and delivery PUTs, sent in order when the SDK is ready. */
final class StOperationRepo {
    private static final String TAG = "PridalorOps";
    private static final String QUEUE_KEY = "opQueue";
    private static final StOperationRepo INSTANCE = new StOperationRepo();

    /** One thread, so drains never overlap and operations leave in the order they were queued. */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    private StOperationRepo() {}

    static StOperationRepo getInstance() {
        return INSTANCE;
    }

    /** PUT of json to the person's subscription. Queues only: no network work on this thread. */
    void putSubscription(Context ctx, String json) {
        enqueue(ctx, null, json);
    }

    void putDelivery(Context ctx, String hash, boolean opened, boolean clicked) {
        try {
            enqueue(ctx, hash, new JSONObject().put("opened", opened).put("clicked", clicked).toString());
        } catch (JSONException e) {
            Log.w(TAG, "putDelivery: " + e.getMessage());
        }
    }

    void drainAsync(Context ctx) {
        if (ctx == null) {
            return;
        }
        final Context appCtx = ctx.getApplicationContext();
        sender.execute(() -> drain(appCtx));
    }

    private void enqueue(Context ctx, String deliveryHash, String body) {
        synchronized (this) {
            JSONArray queue = load(ctx);
            JSONObject op = new JSONObject();
            try {
                op.put("hash", deliveryHash).put("body", body);
            } catch (JSONException e) {
                Log.w(TAG, "enqueue: " + e.getMessage());
                return;
            }
            queue.put(op);
            save(ctx, queue);
        }
        drainAsync(ctx);
    }

    private void drain(Context ctx) {
        if (!StPrefs.ready(ctx)) {
            return;
        }
        while (true) {
            JSONObject op;
            synchronized (this) {
                op = load(ctx).optJSONObject(0);
            }
            if (op == null) {
                return;
            }
            // Paths are built at send time, so a queued operation follows the current settings.
            String hash = op.optString("hash", "");
            String path = "/api/sdk/apps/" + StPrefs.appId(ctx)
                    + (hash.isEmpty() ? "/subscriptions/" + StPrefs.personHash(ctx) : "/deliveries/" + hash);
            try {
                StHttp.Response r = StHttp.request(ctx, "PUT", path, op.optString("body", "{}"));
                if (!r.ok()) {
                    Log.w(TAG, "PUT " + path + " failed code=" + r.code);
                    return;
                }
            } catch (Exception e) {
                // The operation stays first in the queue; the next drain retries it.
                Log.w(TAG, "PUT " + path + ": " + e.getMessage());
                return;
            }
            synchronized (this) {
                JSONArray queue = load(ctx);
                queue.remove(0);
                save(ctx, queue);
            }
        }
    }

    private static JSONArray load(Context ctx) {
        try {
            return new JSONArray(StPrefs.get(ctx).getString(QUEUE_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void save(Context ctx, JSONArray queue) {
        StPrefs.get(ctx).edit().putString(QUEUE_KEY, queue.toString()).apply();
    }
}
