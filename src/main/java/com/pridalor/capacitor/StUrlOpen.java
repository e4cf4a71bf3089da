package com.pridalor.capacitor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

/** Opens notification and message URLs in the app's web view or in the browser. */
final class StUrlOpen {
    private static final String TAG = "PridalorUrl";

    private StUrlOpen() {}

    /** "true", "1" or "yes" in any case; anything else, null included, is false. */
    static boolean flagTruthy(String s) {
        return s != null
                && (s.equalsIgnoreCase("true") || s.equals("1") || s.equalsIgnoreCase("yes"));
    }

    static void open(Activity activity, String url, boolean inApp) {
        if (inApp) {
            loadInBridge(activity, url);
        } else {
            openBrowser(activity, url);
        }
    }

    /** Loads url in the activity's web view (a Capacitor bridge's), or the browser when none. */
    static void loadInBridge(Activity activity, String url) {
        activity.runOnUiThread(() -> {
            WebView webView = findWebView(activity.getWindow().getDecorView());
            if (webView != null) {
                webView.loadUrl(url);
            } else {
                openBrowser(activity, url);
            }
        });
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                WebView found = findWebView(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void openBrowser(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.w(TAG, "open " + url + ": " + e.getMessage());
        }
    }
}
