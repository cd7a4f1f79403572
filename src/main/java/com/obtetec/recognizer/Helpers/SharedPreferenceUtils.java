package com.obtetec.recognizer.Helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored flags. Written in Java so that Kotlin reads premium both as a property and
 * through getPremium().
 */
public class SharedPreferenceUtils {
    private static final String PREMIUM = "premium";
    private final SharedPreferences preferences;

    public SharedPreferenceUtils(Context context) {
        preferences = context.getSharedPreferences("recognizer_prefs", Context.MODE_PRIVATE);
    }

    public boolean getPremium() {
        return getBoolean(PREMIUM, false);
    }

    public void setPremium(boolean premium) {
        setBoolean(PREMIUM, premium);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
