/*
 * Static helpers for Android screens and system services. They hide the soft keyboard, color the
 * status and navigation bars, and check whether the current Wi-Fi link is on the 2.4 GHz band.
 * They also grey out drawables, run AsyncTasks on the shared thread pool and read asset files into
 * byte arrays. Several helpers do nothing or return null when the view, context or name is absent.
 * The bar, text-view and task helpers expect non-null arguments.
 */
package com.ralnerix.smarthome.heater.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.text.Layout;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public final class AndroidUtils {

    private AndroidUtils() {
    }

    /**
     * A null view, a missing context or a missing InputMethodManager makes this a no-op; the flag
     * 0 requests no extra hide options.
     */
    public static void dismissKeyboard(final View view) {
        if (view != null) {
            Context context = view.getContext();
            InputMethodManager manager = context != null ? (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE) : null;
            if (manager != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0); //hide keyboard
            }
        }
    }

    public static void trySetStatusBarColor(final Activity activity, final int color) {
        Window window = activity.getWindow();
        // The bar color only shows when this flag is set; catching Throwable also covers platforms
        // where these Window methods do not exist.
        try {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        } catch (Throwable e) {
            // ignore, this feature is not available
        }
    }

    public static void trySetNavigationBarColor(final Activity activity, final int navigationBarColor) {
        Window window = activity.getWindow();
        try {
            window.setNavigationBarColor(navigationBarColor);
        } catch (Throwable e) {
            // ignore, this feature is not available
        }
    }

    /**
     * The inclusive range 2412–2484 MHz spans the 2.4 GHz channel centres; for example, 2437 gives
     * true and 5180 gives false.
     */
    private static boolean isFrequency2Ghz(int frequencyMHz) {
        return frequencyMHz >= 2412 && frequencyMHz <= 2484;
    }

    /**
     * Boxed result: null when there is no context or WifiManager, otherwise the band check on the
     * current connection's frequency.
     */
    public static Boolean getWifiIs2Ghz(Context context) {
        WifiManager wifiManager = context != null ? (WifiManager)context.getSystemService(Context.WIFI_SERVICE) : null;
        if (wifiManager != null) {
            return isFrequency2Ghz(wifiManager.getConnectionInfo().getFrequency());
        }
        return null;
    }

    /**
     * Always returns false; no condition is checked.
     */
    public static boolean isSettingAccessPointAllowed() {
        return false;
    }


    public static void preventWordBreaks(TextView textView) {
        textView.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
    }

    public static <T> void executeAsyncTask(AsyncTask<T, ?, ?> asyncTask, T... params) {
        // THREAD_POOL_EXECUTOR lets tasks run in parallel instead of queuing on AsyncTask's
        // default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    public static Drawable convertDrawableToGrayScale(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        // mutate() stops the filter from spreading to other drawables that share the same state;
        // SRC_IN paints gray while keeping the alpha.
        Drawable res = drawable.mutate();
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        return res;
    }

    public static byte[] loadAssetBytes(String fileName, Context context, String logTag) {
        byte[] res = null;
        // A null context or a null or empty file name returns null without touching the assets.
        if (context != null && fileName != null && fileName.length() != 0) {
            try {
                try (InputStream stream = context.getAssets().open(fileName)) {
                    if (stream != null) {
                        // The array size comes from available(); on IOException the error is
                        // logged under logTag, or printed when logTag is null, and null is
                        // returned.
                        res = new byte[stream.available()];
                        stream.read(res);
                    }
                }
            } catch (IOException e) {
                if (logTag != null) {
                    Log.e(logTag, "Error loading asset", e);
                } else {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }
}
