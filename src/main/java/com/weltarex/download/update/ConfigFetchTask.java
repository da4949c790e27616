/*
 * Downloads the JSON config from AppUpdater.baseUrl on a worker thread and copies each known key
 * into AppUpdater's static fields. Keys are read in separate groups, each in its own try block, so
 * a missing or malformed key affects only its own group. Within a group, fields set before the
 * failure are kept and the later ones keep their defaults. AppUpdater.onConfigLoaded runs
 * afterwards whatever happens, and the task's result is always null.
 */
package com.weltarex.download.update;

import android.os.AsyncTask;

import com.weltarex.download.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;

final class ConfigFetchTask extends AsyncTask<String, Void, String> {
    /**
     * Captured at construction, after checkForUpdate has appended the host and path.
     */
    String url = AppUpdater.baseUrl;
    JSONArray jsonArray = null;

    @Override
    protected final void onPreExecute() {
    }

    @Override
    protected final String doInBackground(String... params) {
        return loadConfig();
    }

    private String loadConfig() {
        try {
            JSONObject jsonObj;
            try {
                jsonObj = JsonParser.fetchJson(this.url);
                try {
                    // If any of these four keys is missing, getString throws and the promotion
                    // fields after it keep their previous values.
                    AppUpdater.moreApp = jsonObj.getString(RemoteConfigKeys.moreAppKey);
                    AppUpdater.moreTitle = jsonObj.getString(RemoteConfigKeys.moreTitleKey);
                    AppUpdater.moreText = jsonObj.getString(RemoteConfigKeys.moreTextKey);
                    AppUpdater.moreUrl = jsonObj.getString(RemoteConfigKeys.moreUrlKey);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
            try {
                // A missing or non-numeric value is silently ignored, and the default hours
                // remain.
                AppUpdater.exitAdsHours = Integer.parseInt(jsonObj.getString(RemoteConfigKeys.exitAdsHoursKey));
            } catch (Exception e) {
            }
            try {
                AppUpdater.moreAppHours = Integer.parseInt(jsonObj.getString(RemoteConfigKeys.moreAppHoursKey));
            } catch (Exception e) {
            }
            try {
                // Keys are read in order; the first missing key leaves its own field and every
                // later update field unchanged.
                AppUpdater.updateEnabled = jsonObj.getString(RemoteConfigKeys.updateEnableKey);
                AppUpdater.updateText = jsonObj.getString(RemoteConfigKeys.updateTextKey);
                AppUpdater.updateUrl = jsonObj.getString(RemoteConfigKeys.updateUrlKey);
                AppUpdater.updateTitle = jsonObj.getString(RemoteConfigKeys.updateTitleKey);
                AppUpdater.closeButtonText = jsonObj.getString(RemoteConfigKeys.updateCloseTextKey);
                AppUpdater.downloadButtonText = jsonObj.getString(RemoteConfigKeys.updateButtonTextKey);
                AppUpdater.forceExit = jsonObj.getString(RemoteConfigKeys.updateForceExitKey);
                String check = jsonObj.getString(RemoteConfigKeys.updateActiveHoursKey);
                try {
                    AppUpdater.updateActiveHours = Integer.parseInt(check);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        } finally {
            // Putting this in finally ensures the progress dialog is dismissed after an early
            // return or an exception.
            AppUpdater.onConfigLoaded();
        }
    }

    @Override
    protected final void onPostExecute(String error) {
    }
}
