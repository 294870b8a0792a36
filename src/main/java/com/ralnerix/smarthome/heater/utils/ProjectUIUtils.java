/*
 * Static helpers for the app's screens: they show dialogs, toasts and snackbars, check whether
 * location, Bluetooth, Wi-Fi and internet are available, and format or validate values for
 * display. Temperatures come in as integers in hundredths of a degree, and these helpers clamp
 * them, convert them through a UnitType, format them or map them to a colour resource. The network
 * path runs from ensureInternetConnection to showNetworkDialog. That method reuses showInfoMessage
 * or showConfirmationDialog, and the confirmation's OK path calls tryActivateWifi. The class keeps
 * no mutable state between calls, only constants.
 */
package com.ralnerix.smarthome.heater.utils;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.ralnerix.smart.heater.com.slabs.service.data.ClientErrorHolder;
import com.ralnerix.smart.heater.database.data.DefaultHeatingModeType;
import com.ralnerix.smart.heater.utils.ClientErrorType;
import com.ralnerix.smart.heater.utils.MathUtils;
import com.ralnerix.smart.heater.utils.StringUtils;
import com.ralnerix.smarthome.heater.activity.R;
import com.ralnerix.smarthome.heater.data.UnitType;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public final class ProjectUIUtils {
    private static final String LOG_TAG = ProjectUIUtils.class.getSimpleName();

    public static final String GLAMOX_NAME = "Glamox";
    public static final String ADAX_NAME = "Adax";

    /**
     * Three distinct values, so a permission-result callback can tell which of these requests it
     * is answering.
     */
    public static final int PERMISSIONS_REQUEST_CODE_ACCESS_COARSE_LOCATION_FIND_DEVICE = 1001;
    public static final int PERMISSIONS_REQUEST_CODE_BLUETOOTH_FIND_DEVICE = 1002;
    public static final int PERMISSIONS_REQUEST_CODE_BLUETOOTH_PERIODIC_DEVICE_CONTROL = 1003;

    public static final int ACTIVITY_RESULT_REQUEST_CODE_SIGN_IN_GOOGLE_GET_TOKEN = 9002;

    private ProjectUIUtils() {}

    /**
     * Passes all four flags straight to StringUtils.normalizeName; validateDevicePass uses it with
     * all flags true to spot characters that normalization would change.
     */
    public static String normalizeName(String name, boolean isUrlAllowSymbols, boolean isCToCAllowSymbols, boolean isRTSPAllowSymbols) {
        return StringUtils.normalizeName(name, isUrlAllowSymbols, isCToCAllowSymbols, isRTSPAllowSymbols);
    }

    /**
     * Shows a one-button dialog built from the dialog_info layout and returns it so the caller can
     * dismiss it later, or returns null without showing anything when context is null.
     */
    public static Dialog showInfoMessage(String title, String message, Context context) {
        if(context == null) {
            Log.e(LOG_TAG, "showInfoMessage: unexpected state");
            return null;
        }

        final AppCompatDialog alertDialog = new AppCompatDialog(context);
        alertDialog.setCanceledOnTouchOutside(false);
        // A transparent window background means only the layout's own background is drawn around
        // the content.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_info);

        TextView textTitle = alertDialog.findViewById(R.id.textTitle);
        if(textTitle != null) {
            textTitle.setText(title);
            // A null or empty title hides the view entirely, so no blank gap is left; the message
            // view below follows the same rule.
            textTitle.setVisibility((title != null && title.length() > 0) ? View.VISIBLE : View.GONE);
        }

        TextView textView = alertDialog.findViewById(R.id.textView);
        if(textView != null) {
            textView.setText(message);
            textView.setVisibility((message != null && message.length() > 0) ? View.VISIBLE : View.GONE);
        }

        View buttonOk = alertDialog.findViewById(R.id.button_ok);
        buttonOk.setOnClickListener(view -> {
            alertDialog.dismiss();
        });

        alertDialog.show();

        return alertDialog;
    }

    /**
     * A holder whose field a lambda can change, since lambdas may only capture effectively final
     * locals.
     */
    public static final class MutableBoolean {
        public boolean value;
        public MutableBoolean(boolean value) {
            this.value = value;
        }
    }

    /**
     * Shows a two-button dialog from dialog_confirm. Exactly one callback runs, from the dismiss
     * listener: onOk if OK was pressed, otherwise onCancel. Cancel, the back key and any other
     * dismissal all count as cancel. Null button texts keep the layout's own labels, and null
     * callbacks are skipped.
     */
    public static Dialog showConfirmationDialog(String title, String message, String buttonOkText, String buttonCancelText, boolean isSelectableText, Runnable onOk, Runnable onCancel, Context context) {
        if(context == null) {
            Log.e(LOG_TAG, "showConfirmationDialog: unexpected state");
            return null;
        }

        final AppCompatDialog alertDialog = new AppCompatDialog(context);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setContentView(R.layout.dialog_confirm);

        TextView textTitle = alertDialog.findViewById(R.id.textTitle);
        if(textTitle != null) {
            textTitle.setText(title);
            textTitle.setVisibility((title != null && title.length() > 0) ? View.VISIBLE : View.GONE);
        }

        TextView textView = alertDialog.findViewById(R.id.textView);
        if(textView != null) {
            textView.setText(message);
            textView.setVisibility((message != null && message.length() > 0) ? View.VISIBLE : View.GONE);
            textView.setTextIsSelectable(isSelectableText);
        }

        View buttonCancel = alertDialog.findViewById(R.id.button_cancel);
        if(buttonCancel != null) {
            // A null text leaves the label defined in the layout.
            if(buttonCancelText != null)
                ((Button)buttonCancel).setText(buttonCancelText);
            buttonCancel.setOnClickListener(view -> {
                alertDialog.dismiss();
            });
        }

        MutableBoolean isOkButtonClicked = new MutableBoolean(false);
        View buttonOk = alertDialog.findViewById(R.id.button_ok);
        if(buttonOk != null)
        {
            if(buttonOkText != null)
                ((Button)buttonOk).setText(buttonOkText);

            buttonOk.setOnClickListener(view -> {
                // The flag must be set before dismiss(), because dismissing fires the dismiss
                // listener, which reads the flag to choose between onOk and onCancel.
                isOkButtonClicked.value = true;
                alertDialog.dismiss();
            });
        }

        // The back key is consumed and turned into a plain dismiss, so it ends up on the onCancel
        // path.
        alertDialog.setOnKeyListener((DialogInterface di, int keyCode, KeyEvent keyEvent) -> {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                di.dismiss();
                return true;
            }
            return false;
        });

        // Single place where callbacks run, so every way of closing the dialog triggers exactly
        // one of them.
        alertDialog.setOnDismissListener(di -> {
            if(isOkButtonClicked.value) {
                if(onOk != null)
                    onOk.run();
            }
            else
            if(onCancel != null) {
                onCancel.run();
            }
        });

        alertDialog.show();

        return alertDialog;
    }

    /**
     * With isWifiEnabled true, shows a confirmation whose OK action calls tryActivateWifi. With
     * false, shows a plain no-internet message. Returns the shown dialog, or null for a null
     * context.
     */
    public static Dialog showNetworkDialog(Context context, boolean isWifiEnabled)
    {
        if(context == null) {
            Log.e(LOG_TAG, "showNetworkDialog: unexpected state");
            return null;
        }

        if(isWifiEnabled) {
            return showConfirmationDialog(context.getString(R.string.no_wifi_dialog_title)
                , context.getString(R.string.no_wifi_dialog_message)
                , null
                , null
                , false
                , () -> {
                    ProjectUIUtils.tryActivateWifi(context);
                }
                , null
                , context);
        }
        else {
            return ProjectUIUtils.showInfoMessage(context.getString(R.string.no_internet_dialog_title)
                , context.getString(R.string.no_internet_dialog_message)
                , context);
        }
    }

    /**
     * Returns true if either the GPS or the network location provider is enabled. A null context
     * or missing LocationManager gives false.
     */
    public static boolean isLocationServicesEnabled(Context context) {
        if(context == null)
            return false;

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean isGps = false;
        boolean isNetwork = false;
        // Each provider is queried in its own try block, so an exception from one still lets the
        // other count.
        try {
            if(locationManager != null)
                isGps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if(locationManager != null)
                isNetwork = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return isGps || isNetwork;
    }

    /**
     * False for a null context, a missing BluetoothManager or a device without an adapter.
     */
    public static boolean isBluetoothEnabled(Context context) {
        if(context == null)
            return false;

        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : null;
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled());
    }

    /**
     * Returns true unless NetworkUtils reports NOT_CONNECTED. In that case it also shows the
     * no-internet message and returns false, so callers can simply stop when it returns false.
     */
    public static boolean ensureInternetConnection(Context context) {
        if(context == null)
            return false;

        NetworkUtils.NetworkMode networkMode = NetworkUtils.getNetworkMode(context);
        if(networkMode == NetworkUtils.NetworkMode.NOT_CONNECTED) {
            // False selects the info-message branch, not the Wi-Fi confirmation.
            showNetworkDialog(context, false);
            return false;
        }

        return true;
    }

    /**
     * Opens the system details screen for this app's own package, built from
     * context.getPackageName().
     */
    public static void goToAppSettings(Context context) {
        if(context == null)
            return;

        Intent intent = new Intent (Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts ("package", context.getPackageName(), null);

        intent.addCategory (Intent.CATEGORY_DEFAULT);
        intent.setData (uri);
        // NEW_TASK allows starting from a non-activity context. EXCLUDE_FROM_RECENTS and
        // NO_HISTORY keep the settings screen out of recents and the back stack.
        intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags (Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.addFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);

        context.startActivity (intent);
    }

    /**
     * Asks WifiManager to switch Wi-Fi on if it is off, then opens the Wi-Fi settings screen.
     * Returns true whenever a WifiManager exists, whatever setWifiEnabled did, and false for a
     * null context or missing manager.
     */
    public static boolean tryActivateWifi(Context context)
    {
        if(context == null)
            return false;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null){
            if(!wifiManager.isWifiEnabled()){
                wifiManager.setWifiEnabled(true);
            }

            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            return true;
        }

        return false;
    }

    /**
     * Shows a long custom toast with the given string resource. The info, success and error
     * variants differ only in the inflated layout.
     */
    public static void showInfoToast(int messageId, Context context) {
        if(context == null)
            return;

        View layout = LayoutInflater.from(context).inflate(R.layout.old_other_custom_info_toast, null);
        TextView textView = layout.findViewById(R.id.toast_text);
        if(textView != null) {
            textView.setText(messageId);
        }

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static void showSuccessToast(int messageId, Context context) {
        if(context == null)
            return;

        View layout = LayoutInflater.from(context).inflate(R.layout.old_other_custom_success_toast, null);
        TextView textView = layout.findViewById(R.id.toast_text);
        if(textView != null) {
            textView.setText(messageId);
        }

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    public static void showErrorToast(int messageId, Context context) {
        if(context == null)
            return;

        View layout = LayoutInflater.from(context).inflate(R.layout.old_other_custom_error_toast, null);
        TextView textView = layout.findViewById(R.id.toast_text);
        if(textView != null) {
            textView.setText(messageId);
        }

        Toast toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Sets the snackbar text to the lightText colour and allows up to five lines. Null arguments
     * are ignored.
     */
    private static void setSnackbarStyle(Snackbar snackbar, Context context) {
        if(snackbar == null || context == null)
            return;

        TextView textView = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if(textView != null) {
            textView.setTextColor(ContextCompat.getColor(context, R.color.lightText));
            textView.setMaxLines(5);
        }
    }

    /**
     * Builds a long snackbar anchored on view and styles it with setSnackbarStyle. A null view
     * shows nothing.
     */
    public static void showSuccessSnack(int messageId, View view) {
        if(view == null)
            return;

        Snackbar snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_LONG);
        setSnackbarStyle(snackbar, view.getContext());
        snackbar.show();
    }

    /**
     * Built and styled exactly like showSuccessSnack.
     */
    public static void showErrorSnack(int messageId, View view) {
        if(view == null)
            return;

        Snackbar snackbar = Snackbar.make(view, messageId, Snackbar.LENGTH_LONG);
        setSnackbarStyle(snackbar, view.getContext());
        snackbar.show();
    }

    /**
     * An error type id of 0 means no error, and so does a null holder.
     */
    public static boolean isError(ClientErrorHolder errorHolder) {
        return errorHolder != null && errorHolder.getErrorTypeId() != 0;
    }

    /**
     * Takes the method name from a fixed frame of the current stack trace. Any failure, such as a
     * shorter stack than expected, is logged instead of thrown.
     */
    public static void logCommonError(ClientErrorHolder errorHolder) {
        try {
            String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
            logCommonError(methodName, errorHolder);
        } catch(Throwable t) {
            Log.e(LOG_TAG, t.getMessage(), t);
        }
    }

    /**
     * Logs only when isError is true. The name comes from ClientErrorType.getById, with a fallback
     * text for unknown ids.
     */
    public static void logCommonError(String methodName, ClientErrorHolder errorHolder) {
        if(ProjectUIUtils.isError(errorHolder)) {
            ClientErrorType errorType = ClientErrorType.getById(errorHolder.getErrorTypeId());
            String errorName = (errorType != null) ? errorType.name() : "of unknown type";
            Log.e(LOG_TAG, "Response error \"" + errorName + "\" for " + methodName);
        }
    }

    /**
     * Temperatures are in hundredths of a degree. Example: 420 becomes 500 when increasing,
     * otherwise Off's default; 3600 becomes 3500; 2150 stays 2150.
     */
    public static int clampTemperatureRange(int temperature, boolean increase) {
        return (temperature < ProjectPreferenceUtils.TEMP_TARGET_NORMAL_MIN) ? ((increase) ? ProjectPreferenceUtils.TEMP_TARGET_NORMAL_MIN : DefaultHeatingModeType.Off.getDefaultTemperature()) : MathUtils.clamp(temperature, ProjectPreferenceUtils.TEMP_TARGET_NORMAL_MIN, ProjectPreferenceUtils.TEMP_TARGET_MAX);
    }

    /**
     * Returns "--" for a null temperature or context. Adds the optional offset, converts
     * hundredths to degrees and passes the result through unit. Formats with one decimal in the
     * default locale and appends the degree symbol.
     */
    public static String formatTemperature(Integer temperature, Integer ambientOffset, UnitType unit, boolean allowOff, Context context) {
        if(temperature == null || context == null)
            return "--";

        // The Off check runs before the offset is added, so an Off value plus an offset still
        // reads as Off.
        if(allowOff && temperature == DefaultHeatingModeType.Off.getDefaultTemperature())
            return context.getString(R.string.off);

        temperature += (ambientOffset != null) ? ambientOffset : 0;
        // Example: temperature 2150 with offset -50 gives 2100, which becomes 21.0 before unit
        // conversion.
        return String.format(Locale.getDefault(), "%.1f", unit.getTemperatureFromMetric((float) temperature * 0.01f)) + MathUtils.DEGREE_SYMBOL;
    }

    public static String formatTemperatureInt(Integer temperature, Integer ambientOffset, UnitType unit, boolean allowOff, Context context) {
        if(temperature == null || context == null)
            return "--";

        if(allowOff && temperature == DefaultHeatingModeType.Off.getDefaultTemperature())
            return context.getString(R.string.off);

        temperature += (ambientOffset != null) ? ambientOffset : 0;
        // Zero decimals rounds half up, so 2150 (21.5 before conversion) prints as 22.
        return String.format(Locale.getDefault(), "%.0f", unit.getTemperatureFromMetric((float) temperature * 0.01f)) + MathUtils.DEGREE_SYMBOL;
    }

    /**
     * Same as formatTemperatureInt with no ambient offset.
     */
    public static String formatTargetTemperature(Integer targetTemperature, UnitType unit, boolean allowOff, Context context) {
        return formatTemperatureInt(targetTemperature, null, unit, allowOff, context);
    }

    /**
     * Returns only the time if the timestamp falls on today in timeZone. If it falls in this
     * calendar week, it returns a localized weekday name plus the time. Otherwise it returns
     * dateFormat's output. Returns null if any argument is null.
     */
    public static String formatStatusUntil(Timestamp timestamp, TimeZone timeZone, SimpleDateFormat timeFormat, SimpleDateFormat dateFormat, Context context) {
        if(timestamp == null || timeZone == null || timeFormat == null || dateFormat == null || context == null)
            return null;

        Calendar today = Calendar.getInstance(timeZone);
        Calendar date = Calendar.getInstance(timeZone);
        date.setTimeInMillis(timestamp.getTime());

        boolean isToday = today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == date.get(Calendar.DAY_OF_YEAR);
        // The year must match, and the day-of-year difference must be under 7.
        boolean isThisWeek = today.get(Calendar.YEAR) == date.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) - today.get(Calendar.DAY_OF_YEAR) < 7;

        if(isToday)
            return timeFormat.format(date.getTime());

        if(isThisWeek) {
            // Calendar.DAY_OF_WEEK runs from SUNDAY to SATURDAY, so anything not matched earlier
            // falls through to saturday.
            int day = date.get(Calendar.DAY_OF_WEEK);
            return context.getString(
                    day == Calendar.SUNDAY ? R.string.sunday
                    : day == Calendar.MONDAY ? R.string.monday
                    : day == Calendar.TUESDAY ? R.string.tuesday
                    : day == Calendar.WEDNESDAY ? R.string.wednesday
                    : day == Calendar.THURSDAY ? R.string.thursday
                    : day == Calendar.FRIDAY ? R.string.friday
                    : R.string.saturday
            ) + " " + timeFormat.format(date.getTime());
        }

        return dateFormat.format(date.getTime());
    }

    /**
     * Maps a temperature in hundredths of a degree to one of 21 colour resource ids.
     */
    public static int getColorForTemp(int temp) {
        // one palette entry per whole degree from 7 to 27 (temperatures in hundredths of a degree)
        int idx = (temp - 650) / 100;

        // Clamping keeps the index within the 21 entries. Example: 2150 gives (2150-650)/100 = 15,
        // which is temp22; 2149 gives 14, which is temp21. Anything at 650 or below gives temp7.
        idx = Math.max(idx, 0);
        idx = Math.min(idx, 20);

        int[] arrayColor = new int[] {

                R.color.temp7,
                R.color.temp8,
                R.color.temp9,
                R.color.temp10,
                R.color.temp11,
                R.color.temp12,
                R.color.temp13,
                R.color.temp14,
                R.color.temp15,
                R.color.temp16,
                R.color.temp17,
                R.color.temp18,
                R.color.temp19,
                R.color.temp20,
                R.color.temp21,
                R.color.temp22,
                R.color.temp23,
                R.color.temp24,
                R.color.temp25,
                R.color.temp26,
                R.color.temp27,
        };


        return arrayColor[idx];
    }

    /**
     * Treats a colour as dark when its HSV value (brightness) is below 0.59. Example: pure black
     * gives 0 and is dark; pure white gives 1 and is not.
     */
    public static boolean isColorDark(int color, float[] hsvForCache) {
        // A caller-supplied array of length 3 or more is reused to avoid an allocation per call;
        // otherwise a new one is made.
        float[] hsv = (hsvForCache != null && hsvForCache.length >= 3) ? hsvForCache : new float[3];
        hsv[0] = 0f;
        hsv[1] = hsv[2] = 1f;
        Color.colorToHSV(color, hsv);
        return hsv[2] < 0.59f;
    }

    /**
     * Returns prefix followed by the smallest index from 1 up that is not already in currentNames.
     * Example: with ["Room1", "Room2"] and prefix "Room" it returns "Room3". A null list counts as
     * empty, and null entries are skipped.
     */
    public static String generateNewName(List<String> currentNames, String prefix) {
        int nameIndex = 1;
        int listsize = (currentNames != null) ? currentNames.size() : 0;
        String newName = null;
        while(true) {
            newName = prefix + nameIndex;
            boolean found = false;
            for(int nameRun = 0; nameRun < listsize; ++nameRun) {
                String name = currentNames.get(nameRun);
                if(name != null && newName.equals(name)) {
                    found = true;
                    break;
                }
            }

            if(!found)
                break;

            ++nameIndex;
        }

        return newName;
    }

    /**
     * Uses the raw offset, so daylight saving is not included, and the sign is negated. Example: a
     * zone at UTC+1 (3600000 ms) gives -60.
     */
    public static int getTimeZoneMinuteOffset(TimeZone tz) {
        return -tz.getRawOffset() / 60000;
    }

    /**
     * Returns 0 on success, or a string resource id describing the first rule broken.
     */
    public static int validateDeviceName(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return R.string.validation_empty;
        }

        // The length limit is checked on the HTTPUtils.encodeHTTPString form, not on the raw
        // input.
        String deviceNameHtml = HTTPUtils.encodeHTTPString(deviceName);
        if(deviceNameHtml.length() > ProjectPreferenceUtils.MAX_NAME_LENGTH) {
            return R.string.validation_too_long;
        }

        return 0; // Success!
    }

    /**
     * Same rules and return values as validateDeviceName.
     */
    public static int validateZoneName(String zoneName) {
        if (TextUtils.isEmpty(zoneName)) {
            return R.string.validation_empty;
        }

        String zoneNameHtml = HTTPUtils.encodeHTTPString(zoneName);
        if(zoneNameHtml.length() > ProjectPreferenceUtils.MAX_NAME_LENGTH) {
            return R.string.validation_too_long;
        }

        return 0; // Success!
    }

    /**
     * A null or empty password is accepted. Otherwise the checks run in order: minimum length,
     * maximum length, match with the repeat (skipped when the repeat is null), then allowed
     * characters. The first failure's resource id is returned, or 0 on success.
     */
    public static int validateDevicePass(String devicePass, String deviceRepeatPass) {
        if(devicePass == null || devicePass.length() == 0)
            return 0; // Success!

        if(devicePass.length() < ProjectPreferenceUtils.MIN_HOTSPOT_PASS_LENGTH)
            return R.string.wrong_password_format;

        if(devicePass.length() > ProjectPreferenceUtils.MAX_HOTSPOT_PASS_LENGTH) {
            return R.string.validation_too_long;
        }

        if(deviceRepeatPass != null && !devicePass.equals(deviceRepeatPass)) {
            return R.string.wrong_repeated_password;
        }

        // Any character that normalizeName would change or drop makes the password invalid.
        String devicePassHtml = normalizeName(devicePass, true, true, true);
        if(!devicePass.equals(devicePassHtml)) {
            return R.string.validation_password_invalid_symbols;
        }

        return 0;
    }

    /**
     * Compares two string literals, so the result is fixed for this build; as written it is false.
     */
    public static boolean isGlamox() {
        // device flavor of this build
        return "adax".contains("glamox");
    }

    /**
     * Only for that flavor, replaces any case variant of the app's name followed by its Wi-Fi
     * suffix, in the given text view, with the app_name string.
     */
    public static void replaceAppName(View rootLayout, Context context, int infoTextViewId) {
        if (isGlamox()) {
            TextView infoTextView = rootLayout.findViewById(infoTextViewId);
            if (infoTextView != null) {
                infoTextView.setText(infoTextView.getText().toString().replaceAll("A[Dd][Aa][xX] W[iI]F[iI]", context.getString(R.string.app_name)));
            }
        }
    }

    /**
     * Keeps the low 24 RGB bits and forces alpha to fully opaque. Example: 0x12345678 becomes
     * 0xFF345678, which is negative as an int.
     */
    public static int getAndroidColorFromEntityColor(long colorValue) {
        // a (alpha)
        long alpha = 255;
        // rgb
        long mask = (0xFFFFFF);
        long masked = (colorValue & mask);
        long result = (alpha << 24) | masked;
        return (int)result;
    }

    /**
     * Drops the alpha byte, so 0xFF345678 gives 0x345678 and the conversion round-trips with
     * getAndroidColorFromEntityColor.
     */
    public static long getEntityColorFromAndroidColor(int colorValue) {
        return colorValue & 0xFFFFFF;
    }
}
