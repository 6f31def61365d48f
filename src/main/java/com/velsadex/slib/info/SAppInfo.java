package com.velsadex.slib.info;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Locale;

/**
 * The app's context, language and distribution channel. SConfigsBase.load hands the context in.
 */
public class SAppInfo {
    private static final String TAG = "SAppInfo";
    private static final boolean DEBUG = false;

    /**
     * Language ids, in the row order of the per-language tables.
     */
    private static final String[] LANG_IDS = {
            "en", "zh-CN", "zh-TW", "zh-HK", "id", "es", "ru", "ar", "de", "fr", "pt", "ko", "th",
            "vi", "tl", "nl", "it",
    };

    private static Context sContext;

    static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The row of the current language in LANG_IDS; 0 (English) for any other language.
     */
    public static int getLangId() {
        String lang = getLang();
        for (int i = 0; i < LANG_IDS.length; i++) {
            if (LANG_IDS[i].equals(lang)) return i;
        }
        return 0;
    }

    /**
     * The language code, and for Chinese its region: zh-CN, zh-TW or zh-HK.
     */
    public static String getLang() {
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        if (lang.equals("in")) return "id";
        if (lang.equals("fil")) return "tl";
        if (!lang.equals("zh")) return lang;

        String country = locale.getCountry();
        if (country.equals("HK") || country.equals("MO")) return "zh-HK";
        if (country.equals("TW") || locale.getScript().equals("Hant")) return "zh-TW";
        return "zh-CN";
    }

    /**
     * The CHANNEL meta-data of the application, or "" without one.
     */
    public static String getChannel(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            String channel = meta == null ? null : meta.getString("CHANNEL");
            return channel == null ? "" : channel;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
