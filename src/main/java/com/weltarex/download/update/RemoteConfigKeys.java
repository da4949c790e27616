/*
 * Lists the JSON key names that ConfigFetchTask reads, one for each AppUpdater setting. Every
 * value is read with getString, and the two hour keys and request_update_active_after_hours are
 * then parsed with Integer.parseInt, so those must hold integers.
 */
package com.weltarex.download.update;

public final class RemoteConfigKeys {
    public static String moreAppKey = "more_app";
    public static String moreTitleKey = "more_title";
    public static String moreTextKey = "more_text";
    public static String moreUrlKey = "more_url";
    public static String exitAdsHoursKey = "active_vungle_exit_ads_after_hours";
    public static String moreAppHoursKey = "active_show_moreapp_after_hours";
    public static String updateEnableKey = "request_update_enable";
    public static String updateTextKey = "request_update_text";
    public static String updateUrlKey = "request_update_url";
    public static String updateTitleKey = "request_update_title";
    public static String updateCloseTextKey = "request_update_text_close";
    public static String updateButtonTextKey = "request_update_text_update";
    public static String updateForceExitKey = "request_update_force_exit_app";
    public static String updateActiveHoursKey = "request_update_active_after_hours";
}
