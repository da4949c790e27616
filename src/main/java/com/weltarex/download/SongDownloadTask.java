/*
 * On a background thread it issues a GET with 20-second connect and read limits, requires HTTP
 * 200, then copies the body in 8 KB blocks into a file under the external storage root plus the
 * download_folder string. doInBackground returns a Boolean and sets filePath only on success;
 * onPostExecute, back on the main thread, unboxes that Boolean and reads filePath only in its
 * success branch, so the two must stay in step.
 */
package com.weltarex.download;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Saves a stream as "<title>.mp3" in the download folder in the background, then tells the user
 * and, with autoPlay, plays the saved file.
 */
final class SongDownloadTask extends AsyncTask {
        MainActivity activity;
        boolean autoPlay;
        String streamURL, title;
        private String filePath;

        SongDownloadTask(MainActivity mainActivity, boolean autoPlay, String streamURL, String title) {
                this.activity = mainActivity;
                this.autoPlay = autoPlay;
                this.streamURL = streamURL;
                this.title = title;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
                File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                        + activity.getString(R.string.download_folder));
                // The title is the file name as given: "Summer Rain" becomes "Summer Rain.mp3",
                // and a second download of the same title overwrites the first.
                File file = new File(folder, title + ".mp3");
                try {
                        BasicHttpParams httpParameters = new BasicHttpParams();
                        HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
                        HttpConnectionParams.setSoTimeout(httpParameters, 20000);
                        HttpResponse response = new DefaultHttpClient(httpParameters).execute(new HttpGet(streamURL));
                        // A non-200 reply returns before any folder or file is made, so nothing is
                        // left on disk.
                        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                                return false;
                        }
                        // Creates the folder on first use; if that fails, opening the file below
                        // throws and the catch reports failure.
                        folder.mkdirs();
                        InputStream in = response.getEntity().getContent();
                        FileOutputStream out = new FileOutputStream(file);
                        try {
                                byte[] buffer = new byte[8192];
                                // read gives -1 at the end of the stream; the loop stops on any n
                                // of zero or less.
                                for (int n; (n = in.read(buffer)) > 0; ) {
                                        out.write(buffer, 0, n);
                                }
                        } finally {
                                // Both streams are closed whether the copy ends or throws; an
                                // exception then reaches the catch, which deletes the file.
                                out.close();
                                in.close();
                        }
                        // Set only after a full copy, so onPostExecute never plays a partial file.
                        filePath = file.getPath();
                        return true;
                } catch (Exception e) {
                        e.printStackTrace();
                        // A part written before the failure is no song.
                        file.delete();
                        return false;
                }
        }

        @Override
        protected final void onPostExecute(Object result) {
                // The cast holds because every path of doInBackground returns true or false.
                if (!(Boolean) result) {
                        Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
                        return;
                }
                Toast.makeText(activity, R.string.song_downloaded, Toast.LENGTH_LONG).show();
                if (autoPlay) {
                        // Plays from the saved file, not from the stream URL.
                        activity.playerController.playFromFile(title, filePath);
                }
        }
}
