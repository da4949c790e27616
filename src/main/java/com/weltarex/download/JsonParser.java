/*
 * Turns a URL into a parsed JSONObject in one blocking call: a GET with a ten-second connect
 * limit, the whole body read as UTF-8 text, then parsed.
 */
package com.weltarex.download;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Fetches a JSON object over HTTP. Any failure, a reply that is no JSON object included, throws.
 */
public final class JsonParser {

        public static JSONObject fetchJson(String url) throws Exception {
                BasicHttpParams httpParameters = new BasicHttpParams();
                // Only connecting is limited to 10 s here; no read limit is set for the reply, and
                // its status code is never checked, so any body that parses as a JSON object is
                // returned.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                HttpResponse response = new DefaultHttpClient(httpParameters).execute(new HttpGet(url));
                return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
        }
}
