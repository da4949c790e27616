/*
 * Reads a Track's title, stream URL, ready flag and link on a background thread, then on the UI
 * thread passes them to the player controller for streaming, or shows an error toast. It must be
 * built with a MainActivity and executed with the Track as its first parameter.
 */
package com.weltarex.download;

import android.os.AsyncTask;
import android.widget.Toast;

final class SongLoadTask extends AsyncTask {
        public MainActivity activity;
        boolean autoPlay = false;
        private String subtitle = "", link = "", title = "", streamURL = "";

        public SongLoadTask() {
                super();
        }

        public SongLoadTask(MainActivity mainActivity) {
                super();
                this.activity = mainActivity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
                // A raw AsyncTask gets its parameters as Object[], not Track[].
                return loadSongInfo((Track) params[0]);

        }

        /**
         * Fields read before any exception keep their new values and the rest keep their empty
         * defaults; the result is always true.
         */
        private Boolean loadSongInfo(Track track) {
                try {
                        title = track.getTitle();
                        streamURL = track.getStream();
                        autoPlay = track.ready;
                        link = track.getLink();
                } catch (Exception e1) {
                        e1.printStackTrace();
                }
                return true;
        }

        @Override
        protected final void onPostExecute(Object result) {
                super.onPostExecute(result);

                // A stream URL of five characters or fewer, including the empty default, counts as
                // missing: "" shows the toast, while any longer URL is streamed with ready as
                // autoPlay.
                if (streamURL.length() > 5)
                        activity.playerController.playWithDownload(title, streamURL, autoPlay);
                else Toast.makeText(activity, R.string.error_loading_music, Toast.LENGTH_LONG).show();
        }

        @Override
        protected final void onPreExecute() {
                super.onPreExecute();
        }
}
