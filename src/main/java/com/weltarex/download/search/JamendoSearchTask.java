/*
 * Searches a music catalogue over HTTP in the background and hands the found tracks to a
 * SearchListener on the main thread. search percent-encodes the keyword into a fixed query URL,
 * and requestTracks downloads the body and parses it as a JSON array. Each element's name, stream,
 * artist name and album image become a Track. Failures are printed rather than thrown, so the
 * listener gets a list even when the request fails, empty in that case.
 */
package com.weltarex.download.search;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.weltarex.download.Track;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JamendoSearchTask extends AsyncTask {
	
	  /**
	   * Created in the constructor, filled by search, then passed as is to the listener.
	   */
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
	    // onPostExecute runs on the main thread, so the listener can update views directly.
	    this.finished = true;
	    if (!this.cancelled)
	    {
	    	this.listener.onSearchResults(this.results);
	      super.onPostExecute(result);
	    }
	  }
	  
	  public JamendoSearchTask(Context c, SearchListener listener, String keyword)
	  {
	    this.keyword = keyword;
	    this.context = c;
	    this.results = new ArrayList();
	    this.listener = listener;
	  }
	  
	  private Void search()
	  {
		  // Percent-encoded as UTF-8, so a space becomes "%20".
		  this.keyword = Uri.encode(this.keyword);
		  
	    String searchUrl = "http://api.jamendo.com/get2/name+stream+artist_name+album_image/track/jsonpretty/track_album+album_artist/?searchquery=";
	    String url = searchUrl + this.keyword;
	    
	    JSONArray array = null;
	    try {
	      // When requestTracks returns null, array.length() throws, and the outer catch leaves
	      // results empty.
	      array = requestTracks(url);
	      for (int i = 0; i < array.length(); i++) {
	        // A JSONException skips only this element, such as one lacking a field; the remaining
	        // elements are still read.
	        try {
	          JSONObject object = array.getJSONObject(i);

	          Track track = new Track();
	          String name = object.getString("name");
	          String stream = object.getString("stream");
	          String author = object.getString("artist_name");
	          String cover = object.getString("album_image");
	          
	          track.setArtist(author);
	          // The album image address is kept as the track's link.
	          track.setLink(cover);
	          track.setTitle(name);
	          track.setStream(stream);
	          
	          this.results.add(track);
	        } catch (JSONException e) {
	          e.printStackTrace();
	        }
	      }
	    } catch (Exception e) {
	      e.printStackTrace();
	    }

	    return null;
	  }
	  
	  /**
	   * Returns null instead of throwing: if the request fails, is stays null, reading throws, in
	   * stays "", and parsing "" throws a JSONException.
	   */
	  private static JSONArray requestTracks(String url)
	  {
	    String in = "";
	    
	    InputStream is = null;
	    
	    HttpClient httpClient = null;
	    try {
	      HttpParams httpParameters = new BasicHttpParams();
	    HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setContentCharset(httpParameters, "UTF-8");
	    // 10000 ms limits both connecting and each socket read.
	    HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
	    HttpConnectionParams.setSoTimeout(httpParameters, 10000);
	      httpClient = new DefaultHttpClient(httpParameters);
	      HttpGet httpGet = new HttpGet(url);
	      HttpResponse httpResponse = httpClient.execute(httpGet);
	      HttpEntity httpEntity = httpResponse.getEntity();
	      is = httpEntity.getContent();
	    } catch (Throwable e) {
	      e.printStackTrace();
	    }
	    try
	    {
	      // Lines are joined with "\n", so the JSON text keeps its line breaks; the 8 is the
	      // reader's buffer size in chars.
	      BufferedReader br = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
	      StringBuilder sb = new StringBuilder();

	      String line = null;
	      while ((line = br.readLine()) != null) {
	        sb.append(line + "\n");
	      }

	      is.close();

	      in = sb.toString();
	    } catch (Exception e) {
	      e.printStackTrace();
	    } finally {
	      // Closes the connection and its stream, also when reading failed.
	      if (httpClient != null) httpClient.getConnectionManager().shutdown();
	    }
	    
	    JSONArray response = null;
	    try
	    {
	      response = new JSONArray(in);
	    } catch (JSONException e) {
	      e.printStackTrace();
	    }
	    
	    return response;
	  }
	  
	  @Override
	  protected final void onPreExecute()
	  {
	    super.onPreExecute();
	  }
}
