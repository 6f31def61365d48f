/*
 * Holds one countdown or count-up event and turns its date into display pieces. Display code first
 * measures the day distance from depoch to today's day number. It then splits that distance by the
 * record's pattern into number strings n1 to n3 and unit strings u1 to u3, with font sizes picked
 * by place and language from the tables here. The in-app path writes these pieces straight into
 * TextViews. The widget path packs them into a WidgetData, serialises it with Gson, and later
 * replays it onto RemoteViews. The background comes either from a built-in drawable index or from
 * a user image URI, and the record itself is stored and restored through Gson in encode and
 * decode.
 */
package com.renrevex.countdowndays;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velsadex.slib.calendar.STimeDiff;
import com.velsadex.slib.calendar.STimestamp;
import com.velsadex.slib.info.SAppInfo;
import com.velsadex.slib.platform.SImageManager;
import com.velsadex.slib.platform.SRecord;
import com.velsadex.slib.utils.SFileManager;
import com.velsadex.slib.utils.SProbability;
import com.velsadex.slib.utils.SScreen;
import com.velsadex.slib.utils.SText;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends SRecord: the copy constructor passes its source record to super, and ver() reports
 * VERSION_ID to that base.
 */
class Record extends SRecord {
    private static final String TAG = "Record";
    private static final boolean DEBUG = false;
    /**
     * Returned by ver() and also passed to showImage whenever a built-in background drawable is
     * shown.
     */
    static final long VERSION_ID = 1710909000;

    /**
     * Corner radius used when a caller asks for rounded corners, and used every time for the small
     * background images.
     */
    private static final int BG_CORNER_RADIUS = 4;
    /**
     * Repeat values double as indexes into REPEAT_NAME_STRING_RES, which has exactly REPEAT_MAX
     * entries.
     */
    static final int REPEAT_NONE                = 0;
    static final int REPEAT_MONTHLY             = 1;
    static final int REPEAT_YEARLY              = 2;
    static final int REPEAT_MAX                 = 3;

    /**
     * Pattern values decide how the day distance is split (plain days, weeks plus days, months
     * plus days, years plus months plus days). They are also the column index of the
     * two-dimensional font-size tables, and PATTERN_MAX bounds that index in getU1U2FontSize.
     */
    static final int PATTERN_DAYS               = 0;
    static final int PATTERN_WEEKS              = 1;
    static final int PATTERN_MONTHS             = 2;
    static final int PATTERN_YEARS              = 3;
    static final int PATTERN_MAX                = 4;

    static final int SOMETHING_MAX_LENGTH       = 100;

    /**
     * A count-up record gets no to-go or ago suffix and the neutral unit background. A count-up
     * record also counts from one when Configs asks for it, which a countdown record never does.
     */
    static final int METHOD_COUNTDOWN           = 0;
    static final int METHOD_COUNT_UP            = 1;
    static final int METHOD_COUNT_MAX           = 2;

    String title;
    /**
     * Day number of the event. It starts as depNull, so a new record gives an empty date string
     * until setDepoch stores a valid date.
     */
    int depoch = STimestamp.depNull();
    int time;
    boolean atTop;
    int method;
    int pattern;
    int repeat;
    String something;
    boolean archived;
    boolean autoArchived;
    /**
     * Both timestamps start as STimestamp.NULL() rather than zero.
     */
    long archivedAt = STimestamp.NULL();
    long stoppedAt = STimestamp.NULL();
    boolean notified;
    int notifyDays;
    int type;
    /**
     * An index into BG_DRAWABLE_RES. Any value outside that range means the background comes from
     * imageUri instead.
     */
    int imageId;
    String imageUri;
    int icon;
    int count;
    /**
     * Transient, so Gson neither writes nor reads it. It holds the default 0 after decode until
     * calcDaysLeft fills it.
     */
    private transient int daysLeft;

    /**
     * Place values select sizes and suffix form. Single page and top item share the large sizes,
     * the widget block and the notify window have their own sizes, and any other value is treated
     * like a normal list item.
     */
    static final int PLACE_NORMAL_ITEM          = 0;
    static final int PLACE_TOP_ITEM             = 1;
    static final int PLACE_SINGLE_PAGE          = 2;
    static final int PLACE_NOTIFY_WINDOW        = 3;
    static final int PLACE_WIDGET_BLOCK         = 4;

    /**
     * The name tables below are indexed by the matching constant. The lookup methods map any
     * out-of-range value to entry 0 rather than failing.
     */
    private final static int []METHOD_NAME_STRING_RES = {
            R.string.method_countdown,
            R.string.method_count_up,
    };

    private final static int []PATTERN_NAME_STRING_RES = {
            R.string.pattern_day,
            R.string.pattern_week,
            R.string.pattern_month,
            R.string.pattern_year,
    };

    private final static int []PATTERN_NOTE_STRING_RES = {
            R.string.pattern_day_note,
            R.string.pattern_week_note,
            R.string.pattern_month_note,
            R.string.pattern_year_note,
    };

    private final static int []REPEAT_NAME_STRING_RES = {
            R.string.repeat_none,
            R.string.repeat_monthly,
            R.string.repeat_yearly,
    };

    /**
     * Fifteen built-in backgrounds. BG_S_DRAWABLE_RES must stay the same length and order, because
     * one index is checked against this array and then used on both.
     */
    private static final int []BG_DRAWABLE_RES = {
            R.drawable.bg_01,
            R.drawable.bg_02,
            R.drawable.bg_03,
            R.drawable.bg_04,
            R.drawable.bg_05,
            R.drawable.bg_06,
            R.drawable.bg_07,
            R.drawable.bg_08,
            R.drawable.bg_09,
            R.drawable.bg_10,
            R.drawable.bg_11,
            R.drawable.bg_12,
            R.drawable.bg_13,
            R.drawable.bg_14,
            R.drawable.bg_15,
    };

    private static final int []BG_S_DRAWABLE_RES = {
            R.drawable.bg_01_s,
            R.drawable.bg_02_s,
            R.drawable.bg_03_s,
            R.drawable.bg_04_s,
            R.drawable.bg_05_s,
            R.drawable.bg_06_s,
            R.drawable.bg_07_s,
            R.drawable.bg_08_s,
            R.drawable.bg_09_s,
            R.drawable.bg_10_s,
            R.drawable.bg_11_s,
            R.drawable.bg_12_s,
            R.drawable.bg_13_s,
            R.drawable.bg_14_s,
            R.drawable.bg_15_s,
    };

    /**
     * One row per language id from SAppInfo.getLangId(), in the order of the row comments. Column
     * 0 is appended while the date is ahead and column 1 once it has passed. This long form is
     * used on the single page, the top item and the widget block.
     */
    private static final String [][]EVENT_TO_GO_AGO_SUFFIX = {
        /* English */       {" to go"   , " ago"},
        /* 简体中文  */       {"后"       , "前"},
        /* 繁體中文  */       {"後"       , "前"},
        /* 廣東話    */       {"後"       , "前"},
        /* Indonesia */     {" lagi"    , " lalu"},
        /* Español */       {" restantes", " atrás"},
        /* русский */       {" до"      , " назад"},
        /* العربية */       {" متبقية"   , " مضت"},
        /* Deutsch */       {" bis"     , " her"},
        /* Français */      {" à venir" , " passés"},
        /* Português */     {" restantes", " hace"},
        /* 한국어 */          {" 후"      , " 전"},
        /* ภาษาไทย */       {" เหลือ"   , "ที่แล้ว"},
        /* Vietnam */       {" lagi"    , " lalu"},
        /* Tagalog */       {" pa"      , " nakaraan"},
        /* Nederland */     {" nog"     , " terug"},
        /* Italiano*/       {" restanti", " fa"},
    };

    /**
     * Same rows and columns as EVENT_TO_GO_AGO_SUFFIX, but used for normal items and the notify
     * window, where several languages get a shorter sign.
     */
    private static final String [][]EVENT_TO_GO_AGO_SUFFIX_SHORT = {
            /* English */       {" to go"   , " ago"},
            /* 简体中文  */       {"后"         , "前"},
            /* 繁體中文  */       {"後"         , "前"},
            /* 廣東話    */       {"後"         , "前"},
            /* Indonesia */     {" lagi"    , " lalu"},
            /* Español */       {" +"       , " atrás"},
            /* русский */       {" до"      , " назад"},
            /* العربية */       {" متبقية"       , " مضت"},
            /* Deutsch */       {" bis"     , " her"},
            /* Français */      {" +"       , " -"},
            /* Português */     {" +"       , " hace"},
            /* 한국어 */          {" 후"         , " 전"},
            /* ภาษาไทย */       {" เหลือ"   , "ที่แล้ว"},
            /* Vietnam */       {" lagi"    , " lalu"},
            /* Tagalog */       {" pa"      , " -"},
            /* Nederland */     {" nog"     , " terug"},
            /* Italiano*/       {" +"       , " fa"},
    };

    /**
     * Sizes in dp for the u1 and u2 units on the single page and the top item, one row per
     * language id and one column per pattern. The day column is 0 because the days pattern leaves
     * u1 and u2 empty.
     */
    private static final float [][]BIGS_U1U2_FONT_SIZES_DP = {
    //                       day,    week,   month,  year
    /* English */           {0,     17,     17,     14.6f},
    /* 简体中文   */         {0,     16,     16,     15},
    /* 繁體中文   */         {0,     16,     16,     15},
    /* 廣東話    */           {0,     15.6f,  15.6f,  15.6f},
    /* Indonesia */         {0,     16.6f,  16.6f,  15.6f},
    /* Español */           {0,     17,     17,     15.8f},
    /* русский */           {0,     16,     16,     15.4f},
    /* العربية */           {0,     18,     18,     16},
    /* Deutsch */           {0,     14.4f,  14.4f,  13.8f},
    /* Français   */        {0,     17,     17,     16.2f},
    /* Português  */        {0,     16,     16,     15.2f},
    /* 한국어 */             {0,     16,     15,     14},
    /* ภาษาไทย  */           {0,     16.8f,  17.2f,  17.2f},
    /* Vietnam */           {0,     17,     17,     16},
    /* Tagalog */           {0,     16.6f,  16.6f,  14.2f},
    /* Nederland */         {0,     16,     16,     14.6f},
    /* Italiano */          {0,     17,     17,     15},
    };

    /**
     * Same layout as BIGS_U1U2_FONT_SIZES_DP, but used for the widget block.
     */
    private static final float [][]BLK_U1U2_FONT_SIZES_DP = {
        //                    day,      week,   month,  year
        /* English */       {0,     14,     14,     12},
        /* 简体中文  */       {0,     12.5f,  12.5f,  12},
        /* 繁體中文  */       {0,     12.5f,  12.5f,  12},
        /* 廣東話    */       {0,     12,     12,     12},
        /* Indonesia */     {0,     12.5f,  12.5f,  12},
        /* Español */       {0,     14.3f,  14.3f,  12.3f},
        /* русский */       {0,     13.8f,  13.8f,  13.1f},
        /* العربية */       {0,     13,     13,     12},
        /* Deutsch */       {0,     14,     14,     11},
        /* Français   */    {0,     14,     14,     13.2f},
        /* Português  */    {0,     14.8f,  14.8f,  12.5f},
        /* 한국어 */          {0,     13,     11.5f,  11.5f},
        /* ภาษาไทย  */       {0,     14.5f,  15,     14},
        /* Vietnam */       {0,     13.5f,  13.5f,  12.9f},
        /* Tagalog */       {0,     12.5f,  12.5f,  11},
        /* Nederland */     {0,     13,     13,     10.6f},
        /* Italiano */      {0,     13.5f,  13.5f,  12.9f},
    };

    /**
     * One unit size per language for normal list items, applied whatever the pattern is.
     */
    private static final float []ITEM_U1U2_FONT_SIZES_DP = {
            /* English */       10.5f,
            /* 简体中文  */       11.5f,
            /* 繁體中文  */       11.5f,
            /* 廣東話    */       11.5f,
            /* Indonesia */     11.5f,
            /* Español */       11.8f,
            /* русский */       11.9f,
            /* العربية */       12.5f,
            /* Deutsch */       10.9f,
            /* Français   */    12,
            /* Português  */    11.5f,
            /* 한국어 */          11,
            /* ภาษาไทย  */       12,
            /* Vietnam */       11,
            /* Tagalog */       11,
            /* Nederland */     10.5f,
            /* Italiano */      11.5f,
    };

    /**
     * Per language: the width of the u3 label area, the u3 font size for items, and the u3 font
     * size for the large places. The width column is only used for normal items.
     */
    private static final float [][]U3_UNIT_DIMS = {
            //          width,  item font size, big font size
            /* English */       {55, 9, 10},
            /* 简体中文  */       {35, 9, 10},
            /* 繁體中文  */       {35, 9, 10},
            /* 廣東話    */       {35, 9, 10},
            /* Indon */         {50, 9, 10},
            /* Español */       {50, 9, 9},
            /* русский */       {60, 9, 10},
            /* العربية  */      {50, 9, 10},
            /* Deutsch */       {50, 9, 10},
            /* Français  */     {40, 9, 10},
            /* Português */     {50, 9, 9},
            /* 한국어 */          {35, 9, 10},
            /* ภาษาไทย  */       {50, 9, 10},
            /* Vietnam */       {50, 9, 10},
            /* Tagalog   */     {45, 9, 9},
            /* Nederland */     {60, 8, 10},
            /* Italiano */      {50, 9, 9},
    };

    /**
     * An invalid date makes getDepoch return the null marker, and in that case the previous depoch
     * is kept.
     */
    void setDepoch(int year, int month, int day) {
        int depoch = STimestamp.getDepoch(year, month, day);
        if (!STimestamp.isDepNull(depoch)) {
            this.depoch = depoch;
        }
    }

    /**
     * Returns empty text while no date is set. isFestival is passed through to STimestamp's
     * formatter unchanged.
     */
    String getDateString(boolean isFestival) {
        if (STimestamp.isDepNull(depoch)) {
            return "";
        }
        return STimestamp.getDepochDateString(depoch, isFestival);
    }

    /**
     * Convenience form that supplies this record's own depoch and method.
     */
    private String getDayUnit(int place, int days, int curEpoch) {
        return getDayUnit(place, days, depoch, curEpoch, method);
    }

    /**
     * Builds the day unit for a count and adds a direction suffix only when the date is not today
     * and the method is a countdown. Example: depoch 100, curEpoch 95, place PLACE_SINGLE_PAGE,
     * language row 0 gives the day unit followed by EVENT_TO_GO_AGO_SUFFIX[0][0].
     */
    private static String getDayUnit(int place, int days, int depoch, int curEpoch, int method) {
        String u3;
        u3 = SText.getDayUnitFromNumber(days);
        if (depoch == curEpoch || method == METHOD_COUNT_UP) {
            u3 += "";
        } else {
            // Both suffix tables are indexed by this id, so they need a row for every id getLangId
            // can return.
            int langId = SAppInfo.getLangId();
            // Today's date never reaches this line. Any other date lies either ahead (column 0) or
            // behind (column 1).
            int oneOfType = depoch > curEpoch ? 0 : 1;
            if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM || place == PLACE_WIDGET_BLOCK) {
                u3 += EVENT_TO_GO_AGO_SUFFIX[langId][oneOfType];
            } else {
                u3 += EVENT_TO_GO_AGO_SUFFIX_SHORT[langId][oneOfType];
            }
        }
        return u3;
    }

    /**
     * Returns the size in pixels of the number digits. The years pattern gets the smallest sizes
     * because it shows three numbers in a row. The days pattern gets the largest, for example 60dp
     * on the single page against 38dp for years.
     */
    private static float getNumFontSize(int place, int pattern) {
        // days pattern, also used for unknown patterns
        if (pattern != PATTERN_WEEKS && pattern != PATTERN_MONTHS && pattern != PATTERN_YEARS) {
            if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM) {
                return SScreen.dpToPx(60);
            } else if (place == PLACE_WIDGET_BLOCK) {
                return SScreen.dpToPx(36);
            } else if (place == PLACE_NOTIFY_WINDOW) {
                return SScreen.dpToPx(16);
            } else {
                return SScreen.dpToPx(24);
            }
        } else if (pattern == PATTERN_YEARS) {
            if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM) {
                return SScreen.dpToPx(38);
            } else if (place == PLACE_WIDGET_BLOCK) {
                return SScreen.dpToPx(26);
            } else if (place == PLACE_NOTIFY_WINDOW) {
                return SScreen.dpToPx(15);
            } else {
                return SScreen.dpToPx(18);
            }
        } else {
            if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM) {
                return SScreen.dpToPx(48);
            } else if (place == PLACE_WIDGET_BLOCK) {
                return SScreen.dpToPx(28);
            } else if (place == PLACE_NOTIFY_WINDOW) {
                return SScreen.dpToPx(15);
            } else {
                return SScreen.dpToPx(20);
            }
        }
    }

    /**
     * Returns 0 for an out-of-range pattern without calling dpToPx. The notify window uses a fixed
     * 10dp in every language, while every other place reads a per-language table.
     */
    private static float getU1U2FontSize(int place, int pattern) {
        float fsDp = 0;
        if (pattern < 0 || pattern >= PATTERN_MAX) {
            return 0;
        } else {
            int langId = SAppInfo.getLangId();
            if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM) {
                fsDp = BIGS_U1U2_FONT_SIZES_DP[langId][pattern];
            } else if (place == PLACE_WIDGET_BLOCK) {
                fsDp = BLK_U1U2_FONT_SIZES_DP[langId][pattern];
            } else if (place == PLACE_NOTIFY_WINDOW) {
                return SScreen.dpToPx(10);
            } else {
                fsDp = ITEM_U1U2_FONT_SIZES_DP[langId];
            }
        }
        return SScreen.dpToPx(fsDp);
    }

    /**
     * Large places read column 2 of U3_UNIT_DIMS and normal items read column 1. The notify window
     * uses a fixed 9dp.
     */
    private static float getU3FontSize(int place) {
        int langId = SAppInfo.getLangId();
        float fsDp = 0;
        if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM || place == PLACE_WIDGET_BLOCK) {
            fsDp = U3_UNIT_DIMS[langId][2];
        } else if (place == PLACE_NOTIFY_WINDOW) {
            return SScreen.dpToPx(9);
        } else {
            fsDp = U3_UNIT_DIMS[langId][1];
        }
        return SScreen.dpToPx(fsDp);
    }

    /**
     * Only normal items get a fixed u3 width. Every other place returns 0, which both showDays
     * methods read as "leave the width alone".
     */
    private static float getU3Width(int place) {
        int langId = SAppInfo.getLangId();
        float widthDp = 0;
        if (place == PLACE_SINGLE_PAGE || place == PLACE_TOP_ITEM || place == PLACE_WIDGET_BLOCK) {
            return 0;
        } else if (place == PLACE_NOTIFY_WINDOW) {
            return 0;
        } else {
            widthDp = U3_UNIT_DIMS[langId][0];
        }
        return SScreen.dpToPx(widthDp);
    }

    /**
     * Minimum width for the u3 label: the area width less 5dp, rounded to the nearest pixel.
     * Example at a density of 2: a width of 100px minus 10px plus 0.5 gives 90.5, cast to 90.
     */
    private static int getU3WidthMin(float width) {
        return (int) (width - SScreen.dpToPx(5) + 0.5f);
    }

    /**
     * Snapshot of everything the widget needs to draw one record. nfs, ufs and u3fs are pixel
     * sizes and u3w is a pixel width. u3t is 1 for a date ahead, -1 for a date behind and 0 for
     * count-up. bg, uri and degree describe the background.
     */
    static class WidgetData
    {
        float nfs, ufs;
        float u3w, u3fs;
        int u3t;
        int degree;
        String n1, n2, n3;
        String u1, u2, u3;

        int bg;
        String uri;

        String title, date;
    }

    /**
     * List form for widgets. The timestamp records when the snapshot was built.
     */
    static class WidgetListData
    {
        long timestamp = STimestamp.NULL();
        Record.WidgetData []items;

    }

    /**
     * bg is always stored. uri and degree are filled only when bg is not a built-in index, which
     * matches showBgImage(RemoteViews...), where a valid bg wins over the uri.
     */
    String getWidgetJson(Context context, int place) {
        Record.WidgetData wd = makeWidgetData(place, context, depoch, method, pattern);
        wd.title = title;
        wd.date = getDateString(true);

        wd.bg = imageId;
        if (!imageIdAvailable(wd.bg)) {
            wd.uri = imageUri;
            wd.degree = SImageManager.getInstance().getImageRotateDegree(context, wd.uri);
        }

        return new Gson().toJson(wd);
    }

    /**
     * Reverse of getWidgetJson. Fields missing from the json keep their Java defaults, so strings
     * may be null.
     */
    static Record.WidgetData getWidgetData(String json) {
        return new Gson().fromJson(json, Record.WidgetData.class);
    }

    /**
     * A null list produces an empty items array. Each item is built with normal-item sizes and
     * carries only the title, date and day pieces, with no background fields.
     */
    static String getWidgetListJson(Context context, List<Record> recordList) {
        if (recordList == null) {
            recordList = new ArrayList<>();
        }
        Record.WidgetListData wld = new Record.WidgetListData();
        wld.timestamp = STimestamp.getCurEpoch();
        wld.items = new Record.WidgetData[recordList.size()];
        for (int i = 0; i < recordList.size(); i++) {
            Record record = recordList.get(i);
            Record.WidgetData wd = makeWidgetData(PLACE_NORMAL_ITEM, context, record.depoch, record.method, record.pattern);
            wd.title = record.title;
            wd.date = record.getDateString(true);
            wld.items[i] = wd;
        }
        return new Gson().toJson(wld);
    }

    static Record.WidgetListData getWidgetListData(String json) {
        return new Gson().fromJson(json, Record.WidgetListData.class);
    }

    /**
     * Computes the same pieces as the in-app showDays, but stores them instead of writing them to
     * views. Unused n and u slots are set to empty strings so that showDays(RemoteViews...) hides
     * them. If STimeDiff.calc gives null, wd is returned before any text fields or u3t are set.
     */
    static Record.WidgetData makeWidgetData(int place, Context context, int depoch, int method, int pattern) {
        Record.WidgetData wd = new Record.WidgetData();

        int curEpoch = STimestamp.getDepoch();
        String lang = SAppInfo.getLang();
        // Counting from one only applies to count-up records, so the start day is included.
        // Example: depoch 10 and today 12 give 3 rather than 2.
        boolean countFromOne = Configs.isCountFromOne() && method != METHOD_COUNTDOWN;
        int days = getDaysLeft(depoch, curEpoch, countFromOne);
        wd.nfs = getNumFontSize(place, pattern);
        wd.ufs = getU1U2FontSize(place, pattern);
        wd.u3fs = getU3FontSize(place);
        wd.u3w = getU3Width(place);

        // days pattern, also used for unknown patterns
        if (pattern != PATTERN_WEEKS && pattern != PATTERN_MONTHS && pattern != PATTERN_YEARS) {
            wd.n1 = SText.getNumberString(days, lang);
            wd.n2 = "";
            wd.n3 = "";
            wd.u1 = "";
            wd.u2 = "";
            wd.u3 = "";
        } else if (pattern == PATTERN_WEEKS) {
            // Example: 17 days gives n1 "2" for the weeks and n2 "3" for the remainder. Chinese
            // language codes show the remainder as "+3".
            int weeks = days / 7;
            days = days % 7;
            wd.n1 = SText.getNumberString(weeks, lang);
            String s = SText.getNumberString(days, lang);
            if (lang.startsWith("zh")) {
                s = "+" + s;
            }
            wd.n2 = s;
            wd.n3 = "";
            wd.u1 = SText.getWeekUnitFromNumber(weeks) + SText.timeUnitSeparator(true);
            wd.u2 = "";
            wd.u3 = "";
        } else if (pattern == PATTERN_MONTHS) {
            STimeDiff stDiff = STimeDiff.calc(depoch, curEpoch, countFromOne);
            if (stDiff == null) return wd;
            // Whole years are folded into months. Example: 1 year 2 months 5 days gives n1 "14"
            // and n2 "5".
            int months = stDiff.years * 12 + stDiff.months;
            days = stDiff.days;
            wd.n1 = SText.getNumberString(months, lang);
            String s = SText.getNumberString(days, lang);
            if (lang.startsWith("zh")) {
                s = "+" + s;
            }
            wd.n2 = s;
            wd.n3 = "";
            wd.u1 = SText.getMonthUnitFromNumber(months) + SText.timeUnitSeparator(true);
            wd.u2 = "";
            wd.u3 = "";
        } else if (pattern == PATTERN_YEARS) {
            STimeDiff stDiff = STimeDiff.calc(depoch, curEpoch, countFromOne);
            if (stDiff == null) return wd;
            // From here on, days holds the leftover days rather than the total. The day unit built
            // below therefore agrees with n3.
            days = stDiff.days;
            wd.n1 = SText.getNumberString(stDiff.years, lang);
            wd.n2 = SText.getNumberString(stDiff.months, lang);
            wd.n3 = SText.getNumberString(days, lang);
            wd.u1 = SText.getYearUnitFromNumber(stDiff.years) + SText.timeUnitSeparator(false);
            wd.u2 = SText.getMonthUnitFromNumber(stDiff.months) + SText.timeUnitSeparator(true);
        }

        // Set after the pattern branches so the unit follows the remainder in days: for example,
        // 17 days in the weeks pattern gives a unit for 3, not for 17.
        wd.u3 = getDayUnit(place, days, depoch, curEpoch, method);

        // Same three-way choice as the colour drawable in the in-app showDays, encoded as a sign
        // so that the widget side can pick the drawable.
        if (method == METHOD_COUNT_UP) {
            wd.u3t = 0;
        } else if (depoch > curEpoch){
            wd.u3t = 1;
        } else {
            wd.u3t = -1;
        }

        return wd;
    }

    /**
     * Passing 0 for the three extra ids turns off the left, centre and right arrangement of the u3
     * label.
     */
    static void showDays(Context context, RemoteViews views, Record.WidgetData wd, int n1ResId, int n2ResId, int n3ResId, int u1ResId, int u2ResId, int u3ResId) {
        showDays(context, views, wd, n1ResId, n2ResId, n3ResId, u1ResId, u2ResId, u3ResId, 0, 0, 0);
    }

    /**
     * Each n and u view is hidden when its string is empty. Otherwise it gets its text and its
     * pixel size: nfs for numbers, ufs for u1 and u2. The u3 background follows the sign of u3t.
     */
    static void showDays(Context context, RemoteViews views, Record.WidgetData wd, int n1ResId, int n2ResId, int n3ResId, int u1ResId, int u2ResId, int u3ResId, int u3LId, int u3CId, int u3RId) {
        if (wd.n1.isEmpty()) {
            views.setViewVisibility(n1ResId, View.GONE);
        } else {
            views.setViewVisibility(n1ResId, View.VISIBLE);
            views.setTextViewTextSize(n1ResId, TypedValue.COMPLEX_UNIT_PX, wd.nfs);
            views.setTextViewText(n1ResId, wd.n1);
        }
        if (wd.n2.isEmpty()) {
            views.setViewVisibility(n2ResId, View.GONE);
        } else {
            views.setViewVisibility(n2ResId, View.VISIBLE);
            views.setTextViewTextSize(n2ResId, TypedValue.COMPLEX_UNIT_PX, wd.nfs);
            views.setTextViewText(n2ResId, wd.n2);
        }
        if (wd.n3.isEmpty()) {
            views.setViewVisibility(n3ResId, View.GONE);
        } else {
            views.setViewVisibility(n3ResId, View.VISIBLE);
            views.setTextViewTextSize(n3ResId, TypedValue.COMPLEX_UNIT_PX, wd.nfs);
            views.setTextViewText(n3ResId, wd.n3);
        }
        if (wd.u1.isEmpty()) {
            views.setViewVisibility(u1ResId, View.GONE);
        } else {
            views.setViewVisibility(u1ResId, View.VISIBLE);
            views.setTextViewTextSize(u1ResId, TypedValue.COMPLEX_UNIT_PX, wd.ufs);
            views.setTextViewText(u1ResId, wd.u1);
        }
        if (wd.u2.isEmpty()) {
            views.setViewVisibility(u2ResId, View.GONE);
        } else {
            views.setViewVisibility(u2ResId, View.VISIBLE);
            views.setTextViewTextSize(u2ResId, TypedValue.COMPLEX_UNIT_PX, wd.ufs);
            views.setTextViewText(u2ResId, wd.u2);
        }
        if (wd.u3.isEmpty()) {
            views.setViewVisibility(u3ResId, View.GONE);
        } else {
            int drawable;
            if (wd.u3t > 0) {
                drawable = R.drawable.xml_unit_later;
            } else if (wd.u3t < 0) {
                drawable = R.drawable.xml_unit_ago;
            } else {
                drawable = R.drawable.xml_unit_days;
            }

            // The centred u3 copy is used only when a fixed width exists and all three ids were
            // given. A width up to 50dp shows the left view and hides the right view; a wider
            // label does the reverse.
            if (wd.u3w > 0 && u3LId != 0 && u3CId != 0 && u3RId != 0) {
                views.setTextColor(u3CId, 0xffffffff);
                views.setTextViewText(u3CId, wd.u3);
                views.setTextViewTextSize(u3CId, TypedValue.COMPLEX_UNIT_PX, wd.u3fs);
                views.setInt(u3CId,"setBackgroundResource", drawable);
                if (wd.u3w <= SScreen.dpToPx(50)) {
                    views.setViewVisibility(u3LId, View.VISIBLE);
                    views.setViewVisibility(u3RId, View.GONE);
                } else {
                    views.setViewVisibility(u3LId, View.GONE);
                    views.setViewVisibility(u3RId, View.VISIBLE);
                }
            } else {
                views.setViewVisibility(u3LId, View.VISIBLE);
                views.setViewVisibility(u3RId, View.GONE);
            }

            // The main u3 view always receives the text, size and background, whether or not the
            // centred copy was also filled.
            views.setTextColor(u3ResId, 0xffffffff);
            views.setTextViewText(u3ResId, wd.u3);
            views.setTextViewTextSize(u3ResId, TypedValue.COMPLEX_UNIT_PX, wd.u3fs);
            views.setInt(u3ResId,"setBackgroundResource", drawable);
        }
    }

    /**
     * Writes the day pieces straight into the given views and returns without changes if any of
     * the six text views is null. leftView is optional and is only resized when a fixed u3 width
     * applies.
     */
    void showDays(int place, TextView n1View, TextView n2View, TextView n3View, TextView u1View, TextView u2View, TextView u3View, View leftView) {
        if (n1View == null || n2View == null || n3View == null|| u1View == null || u2View == null|| u3View == null) return;

        // Mirrors makeWidgetData step by step, so a change to the splitting here usually needs the
        // same change there.
        int curEpoch = STimestamp.getDepoch();
        String lang = SAppInfo.getLang();
        boolean countFromOne = Configs.isCountFromOne() && method != METHOD_COUNTDOWN;
        int days = getDaysLeft(depoch, curEpoch, countFromOne);
        float nfs = getNumFontSize(place, pattern);
        float ufs = getU1U2FontSize(place, pattern);
        float u3fs = getU3FontSize(place);
        float u3w = getU3Width(place);

        // days pattern, also used for unknown patterns
        if (pattern != PATTERN_WEEKS && pattern != PATTERN_MONTHS && pattern != PATTERN_YEARS) {
            // The days pattern keeps only n1. n2 still gets its size so that a later switch to
            // another pattern does not show a stale size.
            n1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, nfs);
            n2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, nfs);
            n2View.setVisibility(View.GONE);
            n3View.setVisibility(View.GONE);
            u1View.setVisibility(View.GONE);
            u2View.setVisibility(View.GONE);
            String s = SText.getNumberString(days, lang);
            n1View.setText(s);
        } else if (pattern == PATTERN_WEEKS) {
            n1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, nfs);
            n2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, nfs);
            n2View.setVisibility(View.VISIBLE);
            n3View.setVisibility(View.GONE);
            u1View.setVisibility(View.VISIBLE);
            u1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, ufs);
            u2View.setVisibility(View.GONE);
            int weeks = days / 7;
            days = days % 7;
            String s = SText.getNumberString(weeks, lang);
            n1View.setText(s);
            s = SText.getWeekUnitFromNumber(weeks) + SText.timeUnitSeparator(true);
            u1View.setText(s);
            s = SText.getNumberString(days, lang);
            if (lang.startsWith("zh")) {
                s = "+" + s;
            }
            n2View.setText(s);
        } else if (pattern == PATTERN_MONTHS) {
            n1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, nfs);
            n2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, nfs);
            n2View.setVisibility(View.VISIBLE);
            n3View.setVisibility(View.GONE);
            u1View.setVisibility(View.VISIBLE);
            u1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, ufs);
            u2View.setVisibility(View.GONE);
            STimeDiff stDiff = STimeDiff.calc(depoch, curEpoch, countFromOne);
            // A null STimeDiff leaves u3View and the number texts as they were.
            if (stDiff == null) return;
            int months = stDiff.years * 12 + stDiff.months;
            days = stDiff.days;
            String s = SText.getNumberString(months, lang);
            n1View.setText(s);
            s = SText.getMonthUnitFromNumber(months) + SText.timeUnitSeparator(true);
            u1View.setText(s);
            s = SText.getNumberString(days, lang);
            if (lang.startsWith("zh")) {
                s = "+" + s;
            }
            n2View.setText(s);
        } else if (pattern == PATTERN_YEARS) {
            n1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, nfs);
            n2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, nfs);
            n3View.setTextSize(TypedValue.COMPLEX_UNIT_PX, nfs);
            n2View.setVisibility(View.VISIBLE);
            n3View.setVisibility(View.VISIBLE);
            u1View.setVisibility(View.VISIBLE);
            u1View.setTextSize(TypedValue.COMPLEX_UNIT_PX, ufs);
            u2View.setVisibility(View.VISIBLE);
            u2View.setTextSize(TypedValue.COMPLEX_UNIT_PX, ufs);
            STimeDiff stDiff = STimeDiff.calc(depoch, curEpoch, countFromOne);
            if (stDiff == null) return;
            n1View.setText(SText.getNumberString(stDiff.years, lang));
            u1View.setText(SText.getYearUnitFromNumber(stDiff.years) + SText.timeUnitSeparator(false));
            n2View.setText(SText.getNumberString(stDiff.months, lang));
            u2View.setText(SText.getMonthUnitFromNumber(stDiff.months) + SText.timeUnitSeparator(true));
            days = stDiff.days;
            n3View.setText(SText.getNumberString(days, lang));
        }

        // Count-up uses the neutral drawable; otherwise a date ahead and a date today or behind
        // get different drawables.
        int colorResId;

        if (method == METHOD_COUNT_UP) {
            colorResId = R.drawable.xml_unit_days;
        } else {
            if (depoch > curEpoch) {
                colorResId = R.drawable.xml_unit_later;
            } else {
                colorResId = R.drawable.xml_unit_ago;
            }
        }

        // days now holds the remainder in the week, month and year patterns, so the unit matches
        // the last number shown.
        String s = getDayUnit(place, days, curEpoch);
        if (s.isEmpty()) {
            u3View.setVisibility(View.GONE);
        } else {
            // The left view is set to the full width in pixels, rounded. u3View gets a minimum
            // width 5dp smaller, so the label fits inside that area.
            if (u3w > 0 && leftView != null) {
                u3View.setMinimumWidth(getU3WidthMin(u3w));
                ViewGroup.LayoutParams layoutParams = leftView.getLayoutParams(); //取控件leftView当前的布局参数
                layoutParams.width = (int)(u3w + 0.5f);  //控制控件的宽
                leftView.setLayoutParams(layoutParams); //使设置好的布局参数应用到控件leftView
            }
            u3View.setTextSize(TypedValue.COMPLEX_UNIT_PX, u3fs);
            u3View.setVisibility(View.VISIBLE);
            u3View.setText(s);
            u3View.setTextColor(0xFFFFFFFF);
            u3View.setBackgroundResource(colorResId);
        }
    }

    /**
     * A null context counts as failure. A record without an image URI uses a built-in drawable and
     * counts as success. Otherwise the two-argument failToShowImage decides from the URI.
     */
    boolean failToShowImage(Context context) {
        if (context == null) return true;
        if (this.imageUri != null && !this.imageUri.isEmpty()) {
            return failToShowImage(context, this.imageUri);
        } else {
            return false;
        }
    }

    /**
     * A valid built-in index wins. Otherwise the URI is resolved and decoded within maxWidth by
     * maxHeight with the stored rotation. Every failure along the way (no URI, no public Uri, no
     * bitmap, an exception) falls back to BG_DRAWABLE_RES[0].
     */
    static void showBgImage(RemoteViews views, Context context, Record.WidgetData wd, int rviewId, int maxWidth, int maxHeight) {
        if (views == null || wd == null || rviewId == 0) return;

        log("wd.uri: " + wd.uri);

        if (wd.bg >= 0 && wd.bg < BG_DRAWABLE_RES.length) {
            views.setImageViewResource(rviewId, BG_DRAWABLE_RES[wd.bg]);
        } else if (wd.uri != null && !wd.uri.isEmpty()) {
            Uri uri = SImageManager.getInstance().getPublicUri(context, wd.uri);
            Bitmap bitmap = null;
            if (uri != null) {
                bitmap = SFileManager.getPublicBitmap(context, uri, wd.degree, maxWidth, maxHeight);
                if (bitmap != null) {
                    try {
                        views.setImageViewBitmap(rviewId, bitmap);
                    } catch (Exception e) {
                        // The exception is caught here so the widget still gets the first built-in
                        // background.
                        log("Exception: " + e.getMessage());
                        views.setImageViewResource(rviewId, BG_DRAWABLE_RES[0]);
                    }
                } else {
                    views.setImageViewResource(rviewId, BG_DRAWABLE_RES[0]);
                }
            } else {
                views.setImageViewResource(rviewId, BG_DRAWABLE_RES[0]);
            }
        } else {
            views.setImageViewResource(rviewId, BG_DRAWABLE_RES[0]);
        }
    }

    /**
     * Uses this record's own imageId and imageUri.
     */
    void showBgImage(ImageView imgView, boolean isCornered) {
        Record.showBgImage(imgView, imageId, imageUri, isCornered);
    }

    /**
     * The same range test as showBgImage(RemoteViews...) uses. Values outside it mean the URI
     * path.
     */
    static boolean imageIdAvailable(int imageId) {
        return imageId >= 0 && imageId < BG_DRAWABLE_RES.length;
    }

    /**
     * Exceptions are logged and swallowed. With neither a valid index nor a URI, the image view is
     * left unchanged.
     */
    static void showBgImage(ImageView imgView, int imageId, String imageUri, boolean isCornered) {
        if (imgView == null) return;
        try {
            if (imageIdAvailable(imageId)) {
                showImage(VERSION_ID, imgView, BG_DRAWABLE_RES[imageId], isCornered ? BG_CORNER_RADIUS : 0);
            } else if (!imageUri.isEmpty()) {
                showImage(imgView, imageUri, isCornered ? BG_CORNER_RADIUS : 0, 0);
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    static int getBgListSize() {
        return BG_DRAWABLE_RES.length;
    }

    /**
     * Uses the small drawables, always with BG_CORNER_RADIUS. The index check against
     * BG_DRAWABLE_RES relies on both arrays having the same length.
     */
    static void showBgSmallImage(ImageView imgView, int imageId, String imageUri) {
        // Same choice as showBgImage(ImageView...), but it draws from BG_S_DRAWABLE_RES and
        // exceptions are likewise swallowed.
        try {
            if (imageIdAvailable(imageId)) {
                showImage(VERSION_ID, imgView, BG_S_DRAWABLE_RES[imageId], BG_CORNER_RADIUS);
            } else if (!imageUri.isEmpty()) {
                showImage(imgView, imageUri, BG_CORNER_RADIUS, 0);
            }
        } catch (Exception e) {
            log("Exception: " + e.getMessage());
        }
    }

    /**
     * Returns empty text for a null context. An out-of-range method maps to the first name, so a
     * bad stored value still shows a label.
     */
    String getMethodName(Context context) {
        int id;

        if (context == null) {
            return "";
        }

        if (method < 0 || method >= METHOD_NAME_STRING_RES.length) {
            id = 0;
        } else {
            id = method;
        }
        return context.getString(METHOD_NAME_STRING_RES[id]);
    }

    /**
     * Same fallback rule as getMethodName, applied to pattern.
     */
    String getPatternName(Context context) {
        int id;

        if (context == null) {
            return "";
        }

        if (pattern < 0 || pattern >= PATTERN_NAME_STRING_RES.length) {
            id = 0;
        } else {
            id = pattern;
        }
        return context.getString(PATTERN_NAME_STRING_RES[id]);
    }

    /**
     * Static form of getMethodName for a method value that is not stored in a record.
     */
    static String countMethodName(Context context, int method) {
        int id;

        if (context == null) {
            return "";
        }

        if (method < 0 || method >= METHOD_NAME_STRING_RES.length) {
            id = 0;
        } else {
            id = method;
        }
        return context.getString(METHOD_NAME_STRING_RES[id]);
    }

    /**
     * Static form of getPatternName.
     */
    static String patternName(Context context, int pattern) {
        int id;

        if (context == null) {
            return "";
        }

        if (pattern < 0 || pattern >= PATTERN_NAME_STRING_RES.length) {
            id = 0;
        } else {
            id = pattern;
        }
        return context.getString(PATTERN_NAME_STRING_RES[id]);
    }

    /**
     * Same fallback rule, applied to the longer note text for each pattern.
     */
    static String patternNote(Context context, int pattern) {
        int id;

        if (context == null) {
            return "";
        }

        if (pattern < 0 || pattern >= PATTERN_NOTE_STRING_RES.length) {
            id = 0;
        } else {
            id = pattern;
        }
        return context.getString(PATTERN_NOTE_STRING_RES[id]);
    }

    /**
     * Same fallback rule, applied to repeat.
     */
    String getRepeatName(Context context) {
        int id;

        if (context == null) {
            return "";
        }

        if (repeat < 0 || repeat >= REPEAT_NAME_STRING_RES.length) {
            id = 0;
        } else {
            id = repeat;
        }
        return context.getString(REPEAT_NAME_STRING_RES[id]);
    }

    /**
     * Static form of getRepeatName.
     */
    static String repeatName(Context context, int repeat) {
        int id;

        if (context == null) {
            return "";
        }

        if (repeat < 0 || repeat >= REPEAT_NAME_STRING_RES.length) {
            id = 0;
        } else {
            id = repeat;
        }
        return context.getString(REPEAT_NAME_STRING_RES[id]);
    }

    /**
     * Absolute distance in days, so past and future dates both give a positive count. Example:
     * depoch 100 and today 103 give 3, or 4 when counting from one. Today gives 0, or 1 when
     * counting from one.
     */
    static int getDaysLeft(int depoch, int curEpoch, boolean countFromOne) {
        int ret = depoch - curEpoch;
        if (ret < 0) {
            ret = -ret;
        }
        return countFromOne ? ret + 1 : ret;
    }

    /**
     * Keeps the distance to today in daysLeft for getDaysString, counted as the screens count it.
     */
    void calcDaysLeft() {
        // Uses the same countFromOne rule as both showDays methods, so a list count matches the
        // detail screens.
        boolean countFromOne = Configs.isCountFromOne() && method != METHOD_COUNTDOWN;
        daysLeft = getDaysLeft(depoch, STimestamp.getDepoch(), countFromOne);
    }

    /**
     * Reads the stored value only. Without an earlier calcDaysLeft it shows 0 or an out-of-date
     * count.
     */
    String getDaysString(Context context) {
        return SText.getNumberString(daysLeft, SAppInfo.getLang());
    }

    /**
     * True while the day is still ahead.
     */
    boolean hasDaysLeft() {
        // Today itself returns false.
        return depoch > STimestamp.getDepoch();
    }

    /**
     * A null source gives a fresh record: countdown method, days pattern, no repeat and a randomly
     * chosen built-in background. Otherwise every field is copied by assignment, so the String
     * fields are shared with the source.
     */
    Record(Record record) {
        super(record);
        if (record == null) {
            this.title = "";
            this.depoch = STimestamp.depNull();
            this.time = 0;
            this.atTop = false;
            this.method = METHOD_COUNTDOWN;
            this.pattern = 0;
            this.repeat = REPEAT_NONE;
            this.something = "";
            this.archived = false;
            this.autoArchived = false;
            this.archivedAt = STimestamp.NULL();
            this.stoppedAt = STimestamp.NULL();
            this.notified = false;
            this.notifyDays = 0;
            this.type = 0;
            this.imageId = randImageId();
            this.imageUri = "";
            this.icon = 0;
            this.count = 0;
        } else {
            this.title = record.title;
            this.depoch = record.depoch;
            this.time = record.time;
            this.atTop = record.atTop;
            this.method = record.method;
            this.pattern = record.pattern;
            this.repeat = record.repeat;
            this.something = record.something;
            this.archived = record.archived;
            this.autoArchived = record.autoArchived;
            this.archivedAt = record.archivedAt;
            this.stoppedAt = record.stoppedAt;
            this.notified = record.notified;
            this.notifyDays = record.notifyDays;
            this.type = record.type;
            this.imageId = record.imageId;
            this.imageUri = record.imageUri;
            this.icon = record.icon;
            this.count = record.count;
        }
    }

    /**
     * Same defaults as passing null to the copy constructor, including the random background.
     */
    Record() {
        this(null);
    }

    @Override
    protected long ver() {
        return VERSION_ID;
    }

    /**
     * Builds one equal weight per built-in background and lets SProbability.elect choose among
     * them.
     */
    private int randImageId() {
        List<Integer> chances = new ArrayList<>();
        for(int i = 0; i < BG_DRAWABLE_RES.length; i++) {
            chances.add(1);
        }
        return new SProbability(chances).elect();
    }

    /**
     * Fields absent from data keep the defaults set by the field initialisers and the no-argument
     * constructor. daysLeft is never read because it is transient.
     */
    @Override
    public Record decode(String data) {
        return new Gson().fromJson(data, Record.class);
    }

    @Override
    public String encode() {
        // Writes every non-transient field, so daysLeft is never stored.
        return new Gson().toJson(this);
    }

    /**
     * The body is empty, so every message passed here is dropped.
     */
    private static void log(String msg) {
    }
}
