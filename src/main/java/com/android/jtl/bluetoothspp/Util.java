package com.android.jtl.bluetoothspp;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

/**
 * The base utilities class.
 */
public class Util {
    /**
     * All preferences below live in this one private file. The literal "data" in
     * setConnectedDeviceAddress names the same file.
     */
    public static final String configFile = "data";

    /**
     * Evaluated once when the class loads, and always ends with a slash.
     */
    public static String storageRootPath = Environment.getExternalStorageDirectory().getPath() + "/";
    /**
     * Root of the update and sales track server. Read once when the class loads, from the system
     * property "bluetoothspp.server" when it is set.
     */
    public static String serverUrl = System.getProperty("bluetoothspp.server", "http://203.0.113.10:8080");
    /**
     * The device conned address key value. if no value there will be "".</p>
     */
    public static final String KEY_CONNED_DEVICE_ADDRESS = "conned_device_address";
    public static final String KEY_CURRENT_PHONE_MODEL = "current_phone_imei";

    /**
     * Default delay before the sales track upload.</p>
     */
    public static final int SALES_TRACK_DELAY_MAX_TIME = 2 * 60 * 60 * 1000;

    /**
     * Key of whether the sales track upload has completed.</p>
     */
    public static final String KEY_SALES_TRACK_COMPLETED = "sales_track_completed";
    /**
     * Key of the remaining sales track delay time.</p>
     */
    public static final String KEY_SALES_TRACK_DELAY_TIME = "sales_track_delay_time";

    /**
     * To set the device conned address value with key "conned_device_address".</p>
     * 
     * @param address
     */
    public static void setConnectedDeviceAddress(Context context, String address) {
        SharedPreferences preferences = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_CONNED_DEVICE_ADDRESS, address);
        // commit() writes synchronously on the calling thread and returns whether it succeeded.
        // Every setter here ignores that result.
        editor.commit();
    }

    /**
     * To get saved device conned address value if no data returns "".</p>
     * 
     * @return Address value
     */
    public static String getConnectedDeviceAddress(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        return preferences.getString(KEY_CONNED_DEVICE_ADDRESS, "");
    }

    /**
     * Key of the conned device name.</p>
     */
    public static final String KEY_CONNED_DEVICE_NAME = "conned_device_name";

    /**
     * To get the conned device name.</p>
     * 
     * @param context
     */
    public static String getConnectedDeviceName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        return preferences.getString(KEY_CONNED_DEVICE_NAME, "");
    }

    public static void setConnectedDeviceName(Context context, String name) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_CONNED_DEVICE_NAME, name);
        editor.commit();
    }

    public static void setCurrentPhoneModel(Context context, String model) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(KEY_CURRENT_PHONE_MODEL, model);
        editor.commit();
    }

    public static String getCurrentPhoneModel(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        return preferences.getString(KEY_CURRENT_PHONE_MODEL, "");
    }

    public static void setSalesTrackCompleted(Context context, boolean tracked) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(KEY_SALES_TRACK_COMPLETED, tracked);
        editor.commit();
    }

    /**
     * To check whether sales track task has send.</p>
     * 
     * @param context
     * @return true is sended. ohter false is not.
     */
    public static boolean isSalesTrackCompleted(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        return preferences.getBoolean(KEY_SALES_TRACK_COMPLETED, false);
    }

    public static void setSalesTrackDelayTime(Context context, int time) {
        // Negative values are stored as 0, so the countdown never drops below zero.
        int mTime = time < 0 ? 0 : time;
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_SALES_TRACK_DELAY_TIME, mTime);
        editor.commit();
    }

    public static int getSalesTrackDelayTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        // An unset key reads as the full 2 h (7,200,000 ms), so the countdown starts from the top
        // when nothing is stored.
        return preferences.getInt(KEY_SALES_TRACK_DELAY_TIME, SALES_TRACK_DELAY_MAX_TIME);
    }

    public static void setDisplayHelp(Context context, boolean display) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("display_help", display);
        editor.commit();

    }

    public static boolean isDisplayHelp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(configFile, Context.MODE_PRIVATE);
        return preferences.getBoolean("display_help", false);
    }

    /**
     * Whether of our device.<p>
     * 
     * @param name
     * @return true is ours. false is not.
     */
    public static boolean isValidDevice(String name) {
        // Names match case-insensitively, so "jtl-9" is accepted. A null name is never valid.
        boolean valid = false;
        if (name != null) {
            for (int index = 0; index < DeviceNames.deviceNames.length; index++) {
                if (DeviceNames.deviceNames[index].toLowerCase().equals(name.toLowerCase())) {
                    valid = true;
                }
            }
            Log.d("Util", "ifValidDevice ---" + valid);
            return valid;
        }
        return valid;
    }

    public static boolean isHoneycombMr1OrLater() {
        try {
            // Build.VERSION.SDK is a string, and API 12 is Honeycomb MR1. A value that doesn't
            // parse counts as earlier.
            return Integer.parseInt(Build.VERSION.SDK) >= 12;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getDownloadPath(Context context) {
        String name = getConnectedDeviceName(context);
        // With no stored name, the first entry of DeviceNames names the folder, e.g. ".../Smart
        // Box/".
        if (name.equals("")) {
            return storageRootPath + DeviceNames.deviceNames[0] + "/";
        } else {
            return storageRootPath + name + "/";
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // A null context or no active network both give false.
        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netWorkInfo = manager.getActiveNetworkInfo();
            if (netWorkInfo != null) {
                return netWorkInfo.isAvailable();
            }
        }
        return false;
    }
}
