/*
 * Returns the country code kept in private preferences. While none is stored, it starts a
 * background lookup that fetches the code as JSON and stores it, so the code is only available to
 * calls made after that lookup finishes.
 */
package com.weltarex.download.search;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.weltarex.download.JsonParser;

import org.json.JSONObject;

public final class CountryHelper {

	public static String getCountryCode(Activity activity) {
		
		SharedPreferences p = activity.getSharedPreferences(
				"config_data", Context.MODE_PRIVATE);
		
		String countryCode = p.getString("countryCode", "") ;
		
		// Not known yet: look it up in the background for later searches
		if (countryCode == null || countryCode.equals("")){
			try {
				new CountryFetcher(activity).execute();
			} catch (Exception e) {

			}
		}
		
		return countryCode;
	}
	
	

	private static final class CountryFetcher extends AsyncTask {
		Activity activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			return fetchCountryCode();
		}

		public CountryFetcher(Activity activity) {
			this.activity = activity;
		}

		private Void fetchCountryCode() {
			SharedPreferences p = this.activity.getSharedPreferences(
					"config_data", Context.MODE_PRIVATE);

			String countryCode = null;
			try {
				JSONObject obj = JsonParser.fetchJson("http://ip-api.com/json");
				countryCode = obj.getString("countryCode");
		
			} catch (Exception e) {
				e.printStackTrace();
			}

			SharedPreferences.Editor e = p.edit();
			// If the fetch failed, countryCode is null, and putting null removes the key, so the
			// next call sees "" again and retries.
			e.putString("countryCode", countryCode);
			e.commit();
			
			return null;
		}
	}
	
}
