/*
 * Checks that the static fields of AppUpdater are filled from the config.json that the stub server
 * serves, and that the update, more-app and exit-ads dialogs appear once enough hours have passed
 * since install. The install time is kept under "dateInstallApp" in the "DataStore" preferences.
 * installedHoursAgo backdates it to put a check on either side of a threshold. configWith writes a
 * changed copy of the stored config into a temporary folder, which is passed to AppHost.start.
 * Because AppUpdater's state is static, values carry over between starts unless a later config
 * replaces them.
 */
package com.weltarex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;

import com.weltarex.download.update.AppUpdater;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
        @Rule
        public TemporaryFolder temp = new TemporaryFolder();

        private static JSONObject storedConfig() throws Exception {
                // Reads the same file the stub serves for STUB_DATA, so the expected values follow
                // the data file and are not copied into the test.
                return new JSONObject(new String(Files.readAllBytes(new File(AppHost.STUB_DATA, "config.json").toPath()),
                        StandardCharsets.UTF_8));
        }

        /** A stub data folder whose config is the stored one with one value changed. */
        private File configWith(String key, String value) throws Exception {
                // The new folder holds only config.json, so starts on it find no catalog, media or
                // country table.
                File dir = temp.newFolder();
                Files.write(new File(dir, "config.json").toPath(),
                        storedConfig().put(key, value).toString().getBytes(StandardCharsets.UTF_8));
                return dir;
        }

        private static SharedPreferences dataStore() {
                // Mode 0 is MODE_PRIVATE.
                return RuntimeEnvironment.getApplication().getSharedPreferences("DataStore", 0);
        }

        private static void installedHoursAgo(double hours) {
                // The multiplication happens before the cast, so fractional hours survive. For
                // example, 0.5 hours gives 1,800,000 ms and 4 hours gives 14,400,000 ms before
                // now, formatted in the default time zone.
                String date = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format(
                        new Date(System.currentTimeMillis() - (long) (hours * 3600000L)));
                dataStore().edit().putString("dateInstallApp", date).commit();
        }

        private static void click(int button) {
                // Acts on the most recently created alert dialog, so call this only right after
                // the dialog you mean has appeared.
                ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
                AppHost.idle();
        }

        @Test
        public void configFillsAppUpdaterAndShowsTheDueUpdate() throws Exception {
                JSONObject config = storedConfig();
                MainActivity activity = AppHost.start(AppHost.STUB_DATA);
                // Hour keys are read as ints; all the other keys are compared as strings,
                // including flags such as the force-exit and enable values.
                assertEquals(config.getString("request_update_title"), AppUpdater.updateTitle);
                assertEquals(config.getString("request_update_text"), AppUpdater.updateText);
                assertEquals(config.getString("request_update_url"), AppUpdater.updateUrl);
                assertEquals(config.getString("request_update_text_close"), AppUpdater.closeButtonText);
                assertEquals(config.getString("request_update_text_update"), AppUpdater.downloadButtonText);
                assertEquals(config.getString("request_update_force_exit_app"), AppUpdater.forceExit);
                assertEquals(config.getString("request_update_enable"), AppUpdater.updateEnabled);
                assertEquals(config.getInt("request_update_active_after_hours"), AppUpdater.updateActiveHours);
                assertEquals(config.getInt("active_vungle_exit_ads_after_hours"), AppUpdater.exitAdsHours);
                assertEquals(config.getInt("active_show_moreapp_after_hours"), AppUpdater.moreAppHours);
                assertEquals(config.getString("more_app"), AppUpdater.moreApp);
                assertEquals(config.getString("more_title"), AppUpdater.moreTitle);
                assertEquals(config.getString("more_text"), AppUpdater.moreText);
                assertEquals(config.getString("more_url"), AppUpdater.moreUrl);
                // The first check after install stores the date; only the wait dialog was shown, and it is gone.
                assertTrue(dataStore().contains("dateInstallApp"));
                // On this first start the install date has only just been stored, so fewer hours
                // have passed than the update threshold and no update dialog follows.
                Dialog latest = ShadowDialog.getLatestDialog();
                assertEquals("Please wait...", shadowOf((AlertDialog) latest).getMessage().toString());
                assertFalse(latest.isShowing());

                // One hour past the threshold, so the next start shows the update dialog.
                installedHoursAgo(config.getInt("request_update_active_after_hours") + 1);
                activity = AppHost.start(AppHost.STUB_DATA);
                AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(update.isShowing());
                assertEquals(AppUpdater.updateTitle, shadowOf(update).getTitle().toString());
                assertEquals(AppUpdater.updateText, shadowOf(update).getMessage().toString());
                assertEquals(AppUpdater.downloadButtonText, update.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
                assertEquals(AppUpdater.closeButtonText, update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
                click(AlertDialog.BUTTON_POSITIVE);
                Intent view = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, view.getAction());
                assertEquals(AppUpdater.updateUrl, view.getDataString());
                assertTrue(activity.isFinishing());

                // Without force exit, closing only closes.
                activity = AppHost.start(configWith("request_update_force_exit_app", "0"));
                click(AlertDialog.BUTTON_NEGATIVE);
                assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
                assertFalse(activity.isFinishing());

                // An hour value that is no number keeps the value before; the other values load.
                int moreAppHours = AppUpdater.moreAppHours;
                AppHost.start(configWith("active_show_moreapp_after_hours", "soon"));
                assertEquals(moreAppHours, AppUpdater.moreAppHours);
                // forceExit still reads "1" from the changed file, which shows the rest of that
                // config loaded despite the bad hour value.
                assertEquals("1", AppUpdater.forceExit);

                // A config that the server doesn't give changes nothing.
                AppUpdater.updateTitle = "Title before";
                // For an empty folder the stub answers 404 for config.json, so no new values
                // arrive.
                AppHost.start(temp.newFolder());
                assertEquals("Title before", AppUpdater.updateTitle);
        }

        private static void pressBack(MainActivity activity) {
                // Activity acts on back at the key-up that follows a tracked key-down, so both
                // events are sent.
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                AppHost.idle();
        }

        @Test
        public void backKeyExitsThroughTheMoreAppDialog() throws Exception {
                // Past the more-app hours (3), not the update's (24).
                installedHoursAgo(4);
                MainActivity activity = AppHost.start(AppHost.STUB_DATA);
                // Starting playback gives the exit path a player and notification to release; the
                // assertion after the exit checks notification id 1.
                activity.playerController.playWithDownload("Song", "http://api.jamendo.com/media/song1.mp3", false);
                AppHost.idle();
                pressBack(activity);
                AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
                assertEquals(AppUpdater.moreTitle, shadowOf(more).getTitle().toString());
                // The button captions are fixed texts here and are not taken from the config.
                assertEquals("Download Now", more.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
                assertFalse(activity.isFinishing());
                click(AlertDialog.BUTTON_POSITIVE);
                assertEquals(AppUpdater.moreUrl, shadowOf(activity).getNextStartedActivity().getDataString());
                assertTrue(activity.isFinishing());
                // exitApp released the player and its notification.
                assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1));

                // The install date is still 4 hours back, so back shows the more-app dialog again.
                activity = AppHost.start(AppHost.STUB_DATA);
                pressBack(activity);
                assertEquals("No, Thanks", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
                click(AlertDialog.BUTTON_NEGATIVE);
                assertNull(shadowOf(activity).getNextStartedActivity());
                assertTrue(activity.isFinishing());

                // With more_app set to "0", back finishes straight away. The latest dialog stays
                // the one from before the key press, so no more-app dialog was made.
                activity = AppHost.start(configWith("more_app", "0"));
                Dialog before = ShadowDialog.getLatestDialog();
                pressBack(activity);
                assertTrue(activity.isFinishing());
                assertEquals(before, ShadowDialog.getLatestDialog());
        }

        @Test
        public void exitAdsAreDueOnceTheirHoursHavePassed() throws Exception {
                // Starting loads exitAdsHours. Clearing DataStore then removes the install date,
                // so the first isExitAdsDue stores the current time and returns false.
                AppHost.start(AppHost.STUB_DATA);
                dataStore().edit().clear().commit();
                assertFalse(AppUpdater.isExitAdsDue());
                assertTrue(dataStore().contains("dateInstallApp"));
                // Brackets the threshold by half an hour: with 24 hours, for example, 23.5 hours
                // is not due and 24.5 hours is.
                installedHoursAgo(AppUpdater.exitAdsHours - 0.5);
                assertFalse(AppUpdater.isExitAdsDue());
                installedHoursAgo(AppUpdater.exitAdsHours + 0.5);
                assertTrue(AppUpdater.isExitAdsDue());
        }
}
