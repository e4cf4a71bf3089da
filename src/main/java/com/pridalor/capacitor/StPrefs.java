package com.pridalor.capacitor;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's one private preferences file: host settings, session focus and influence. */
final class StPrefs {
    /**
     * The host app writes appId, personHash, apiUrl and consent through get(ctx).edit(); the SDK
     * keeps its session state and operation queue in the same file.
     */
    private static final String FILE = "pridalor_sdk";
    private static final String INFLUENCE_HASH = "influenceHash";

    private StPrefs() {}

    static SharedPreferences get(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    static String appId(Context ctx) {
        return get(ctx).getString("appId", "");
    }

    static String personHash(Context ctx) {
        return get(ctx).getString("personHash", "");
    }

    static boolean ready(Context ctx) {
        return !appId(ctx).isEmpty() && !personHash(ctx).isEmpty();
    }

    /** Only an explicit false refuses; no stored value counts as consent. */
    static boolean consentOk(Context ctx) {
        return get(ctx).getBoolean("consent", true);
    }

    static void saveSessionFocus(Context ctx, boolean valid, long activeMs) {
        get(ctx).edit()
                .putBoolean("sessionValid", valid)
                .putLong("activeDurationMs", activeMs)
                .putLong("sessionSavedAt", System.currentTimeMillis())
                .apply();
    }

    static boolean sessionValid(Context ctx) {
        return get(ctx).getBoolean("sessionValid", false);
    }

    static long activeDurationMs(Context ctx) {
        return get(ctx).getLong("activeDurationMs", 0L);
    }

    static void clearSessionFocus(Context ctx) {
        get(ctx).edit()
                .remove("sessionValid")
                .remove("activeDurationMs")
                .remove("sessionSavedAt")
                .remove(INFLUENCE_HASH)
                .apply();
    }

    /** The hash of the notification or message that opened this session, until it ends. */
    static void setInfluenceClick(Context ctx, String hash) {
        get(ctx).edit().putString(INFLUENCE_HASH, hash).apply();
    }

    static String activeInfluenceHash(Context ctx) {
        return get(ctx).getString(INFLUENCE_HASH, null);
    }
}
