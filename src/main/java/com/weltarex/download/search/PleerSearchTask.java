/*
 * Searches a second music catalogue over HTTP in the background and hands the tracks to a
 * SearchListener on the main thread. search sends the URL-encoded keyword with a browser
 * User-Agent and reads the response into a JSON object. The entries of its "tracks" array become
 * ready Tracks with title, artist, stream file, link and length. Errors are printed and swallowed,
 * so the listener gets whatever was collected, which is empty on failure.
 */
package com.weltarex.download.search;

import android.content.Context;
import android.os.AsyncTask;

import com.weltarex.download.Track;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PleerSearchTask extends AsyncTask {
  List<Track> results;
  String keyword;
  SearchListener listener;
  public boolean finished;
  Context context;
  boolean cancelled = false;
  
  @Override
  protected final Object doInBackground(Object[] params)
  {
    return search();
  }
  
  @Override
  protected final void onPostExecute(Object result)
  {
    this.finished = true;
    if (!this.cancelled)
    {
    	// Runs on the main thread, so the listener can update views; results may be empty.
    	this.listener.onSearchResults(this.results);
      super.onPostExecute(result);
    }
  }
  
  public PleerSearchTask(Context c, SearchListener listener, String keyword)
  {
    this.keyword = keyword;
    this.context = c;
    this.results = new ArrayList();
    this.listener = listener;
  }
  
  private Void search()
  {
    DefaultHttpClient httpclient = null;
    try
    {
      String url = "http://pleer.com/browser-extension/search?limit=50&page=1&q=#keyword#";
      // URLEncoder uses form encoding, so a space becomes "+" here, unlike the "%20" of
      // JamendoSearchTask.
      url = url.replace("#keyword#", URLEncoder.encode(this.keyword, "UTF-8"));
      BasicHttpParams httpParameters = new BasicHttpParams();
      // 20000 ms limits both connecting and each socket read, twice the JamendoSearchTask limit.
      HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
      HttpConnectionParams.setSoTimeout(httpParameters, 20000);
      httpclient = new DefaultHttpClient(httpParameters);
      HttpGet httpget = new HttpGet(url);
      
      String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/35.0.1916.47 Safari/537.36";
      httpget.setHeader("User-Agent", userAgent);
      
      HttpResponse response = httpclient.execute(httpget);
      
      HttpEntity entity = response.getEntity();
      InputStream is = entity.getContent();
      
      BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
      StringBuilder sb = new StringBuilder();
      String line = null;
      if ((line = reader.readLine()) != null) {
        sb.append(line + "\n");
      }
      is.close();
      
      String json = sb.toString();
      
      JSONObject jsonObject = new JSONObject(json);
      // A missing "tracks" key throws, which the outer catch turns into an empty result.
      JSONArray array = jsonObject.getJSONArray("tracks");
      
      int count = 0;

      for (int i = 0; i < array.length(); i++)
      {
        // A broken entry is skipped; at most 20 tracks are kept
        try
        {
          Track track = new Track();
          
          JSONObject object = array.getJSONObject(i);
          
          track.setTitle(object.getString("track"));
          track.setArtist(object.getString("artist"));
          track.setStream(object.getString("file"));
          track.setLink(object.getString("link"));
          // Marks the track ready, which JamendoSearchTask does not do.
          track.markReady();
          try
          {
            // A missing or non-numeric length falls back to 0 and does not drop the track.
            track.setLength(object.getInt("length"));
          }
          catch (Exception e)
          {
            e.printStackTrace();
            track.setLength(0);
          }
          this.results.add(track);
          // Counted only after a track is added, so broken entries do not use up any of the 20
          // places.
          count++;
          if (count >= 20) {
            break;
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      // Returning here still runs the finally block.
      return null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Closes the connection and its stream, also when the request or reading failed.
      if (httpclient != null) httpclient.getConnectionManager().shutdown();
    }
    return null;
  }
  
  @Override
  protected final void onPreExecute()
  {
    super.onPreExecute();
  }
}
