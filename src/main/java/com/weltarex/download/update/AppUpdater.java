/*
 * Holds remote-configured update and promotion settings in static fields, fetches that
 * configuration in the background, and uses a stored first-run timestamp to decide when prompts
 * are due. checkForUpdate must be called first: it sets the shared activity, builds the config
 * address, shows a progress dialog and starts ConfigFetchTask, whose finally block calls
 * onConfigLoaded. onConfigLoaded dismisses the dialog and, when updates are enabled and due, posts
 * message 0 to the activity's handler. showUpdateDialog and the public isExitAdsDue read the same
 * static state and the same "dateInstallApp" preference, so they also depend on activity already
 * being set.
 */
package com.weltarex.download.update;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;

import com.weltarex.download.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class AppUpdater {
    /**
     * Defaults apply until the fetched config overwrites them; only the exact string "1" enables
     * the update prompt in onConfigLoaded.
     */
    public static String updateEnabled = "0";
    public static String updateText = "Have new version...";
    public static String updateUrl = "https://";
    public static String updateTitle = "Update App!";
    public static String closeButtonText = "Close";
    public static String downloadButtonText = "Download";
    public static String forceExit = "1";
    static MainActivity activity;
    /**
     * Hours that must pass after the stored first-run time before the update is due; with 0, any
     * run after the first counts as due.
     */
    public static int updateActiveHours = 0;
    /**
     * showUpdateDialog compares this to "1", so the default "false" never shows the promotion.
     */
    public static String moreApp = "false";
    public static String moreTitle = "";
    public static String moreText = "";
    public static String moreUrl = "";
    public static int exitAdsHours = 0;
    /**
     * Defaults to 3 hours and is replaced only when the config holds a value that parses as an
     * integer.
     */
    public static int moreAppHours = 3;
    /**
     * checkForUpdate appends the decoded host and path to this prefix, and ConfigFetchTask copies
     * the result when it is constructed.
     */
    public static String baseUrl = "https://";
    /**
     * Set once the fetch finishes, whatever its outcome.
     */
    static boolean loaded = false;
    static ProgressDialog progressDialog;

    public static void checkForUpdate(MainActivity ctx) {
        // This has to happen before the task is created, because ConfigFetchTask reads baseUrl in
        // its field initializer.
        baseUrl += decodeBase64("czMuYW1hem9uYXdzLmNvbS8=\n") + decodeBase64("bXVzaWNhLXVpMS9jb25maWcudHh0\n");
        activity = ctx;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("Please wait...");
        progressDialog.show();
        // Runs the fetch off the main thread; the progress dialog stays up until onConfigLoaded
        // dismisses it.
        new ConfigFetchTask().execute(new String[0]);
    }

    // Stores the install date on first run; afterwards checks whether the configured hours have passed since it.
    private static boolean isUpdateDue() {
        boolean updateDue = false;
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String dateInstallApp = activity.getSharedPreferences("DataStore", 0).getString("dateInstallApp", null);
        // On the first run the current time is saved and false is returned, so no prompt appears
        // on that run.
        if (dateInstallApp == null || dateInstallApp.equals("")) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("DataStore", 0).edit();
            editor.putString("dateInstallApp", formatter.format(Calendar.getInstance().getTime()));
            editor.commit();
        } else {
            try {
                // Example: with updateActiveHours 24 and a stored time of 10:00 yesterday, the
                // result turns true only once 10:00 today has passed. A parse failure leaves the
                // result false.
                updateDue = formatter.parse(dateInstallApp).before(new Date(System.currentTimeMillis() - (updateActiveHours * 3600000L)));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return updateDue;
    }

    /**
     * Shows the promotion dialog when moreApp is "1" and moreAppHours have passed since the first
     * run. Every other path ends in activity.exitApp(), and so does either dialog button.
     */
    public static void showUpdateDialog() {
        if (moreApp.equals("1")) {
            if (isMoreAppDue()) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                activity.exitApp();
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // If moreUrl cannot be opened, for example because no app handles
                                // the link, the error is ignored and the app still exits.
                                try {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdater.moreUrl)));
                                } catch (Exception e) {
                                }
                                activity.exitApp();
                                return;
                            default:
                                return;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(moreTitle);
                // The dialog cannot be cancelled, so the user has to pick one of the two buttons.
                builder.setMessage(moreText).setPositiveButton("Download Now", dialogClickListener).setNegativeButton("No, Thanks", dialogClickListener).setCancelable(false).show();
                return;
            }
            activity.exitApp();
        } else {
            activity.exitApp();
        }
    }

    private static String decodeBase64(String encoded) {
        String decoded = "";
        try {
            // Base64.DEFAULT accepts the trailing newline. Any failure yields an empty string.
            decoded = new String(Base64.decode(encoded, Base64.DEFAULT), "UTF-8");
        } catch (Exception e) {
        }
        return decoded;
    }

    /**
     * Same first-run bookkeeping as isUpdateDue, measured against moreAppHours (3 unless the
     * config changes it).
     */
    private static boolean isMoreAppDue() {
        boolean updateDue = false;
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String dateInstallApp = activity.getSharedPreferences("DataStore", 0).getString("dateInstallApp", null);
        if (dateInstallApp == null || dateInstallApp.equals("")) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("DataStore", 0).edit();
            editor.putString("dateInstallApp", formatter.format(Calendar.getInstance().getTime()));
            editor.commit();
        } else {
            try {
                updateDue = formatter.parse(dateInstallApp).before(new Date(System.currentTimeMillis() - (moreAppHours * 3600000L)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return updateDue;
    }

    /**
     * Same check, measured against exitAdsHours. With the default 0 it returns true on any run
     * after the first, provided the stored time parses.
     */
    public static boolean isExitAdsDue() {
        boolean updateDue = false;
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
        String dateInstallApp = activity.getSharedPreferences("DataStore", 0).getString("dateInstallApp", null);
        if (dateInstallApp == null || dateInstallApp.equals("")) {
            SharedPreferences.Editor editor = activity.getSharedPreferences("DataStore", 0).edit();
            editor.putString("dateInstallApp", formatter.format(Calendar.getInstance().getTime()));
            editor.commit();
        } else {
            try {
                updateDue = formatter.parse(dateInstallApp).before(new Date(System.currentTimeMillis() - (exitAdsHours * 3600000L)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return updateDue;
    }

    /**
     * Reached from ConfigFetchTask's finally block, so it runs even when the fetch or parsing
     * fails.
     */
    public static void onConfigLoaded() {
        loaded = true;
        progressDialog.dismiss();
        if (updateEnabled.equals("1") && isUpdateDue()) {
            // Message 0 asks the activity's handler to act on the update; what that does is
            // decided in the handler.
            activity.dialogHandler.sendEmptyMessage(0);
        }
    }
}
