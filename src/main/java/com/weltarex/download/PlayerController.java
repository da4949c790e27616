/*
 * Runs the single slide-up player panel in MainActivity. playWithDownload streams a URL and shows
 * a download button; playFromFile plays a local file, hides that button and adds error handling.
 * Each call stops the previous player, puts a new MediaPlayer in the shared mediaPlayer field,
 * prepares it asynchronously and starts it from onPrepared, posts notification 1, and rebinds the
 * close, pause and download buttons to that call's arguments. A self-reposting Runnable keeps the
 * seek bar, a 0–100 percentage, in step while playing, and this class is also the bar's drag
 * listener and the player's completion listener.
 */
package com.weltarex.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public final class PlayerController implements MediaPlayer.OnCompletionListener, SeekBar.OnSeekBarChangeListener {
        /**
         * Source of the panel's views, the notification service and the activity the notification
         * reopens.
         */
        MainActivity activity;
        private ImageButton downloadButton, pauseButton, closeButton;
        private MediaPlayer mediaPlayer;
        private LinearLayout playerLayout;
        private SeekBar progressBar;
        /**
         * Created along with this controller, so progressUpdater runs on the looper of the thread
         * that built it.
         */
        private Handler handler = new Handler();
        /**
         * Moves the bar every 150 ms while mediaPlayer is playing; it reposts itself whether or
         * not anything is playing.
         */
        private Runnable progressUpdater;
        private TextView titleView;

        /**
         * Looks up the panel's views, so it must be built after the activity's layout is set or
         * the fields come back null. The panel starts hidden, and the updater is created but not
         * posted until a play call or a seek.
         */
        public PlayerController(MainActivity mainActivity) {
                this.activity = mainActivity;
                playerLayout = (LinearLayout) activity.findViewById(R.id.LinearLayout_LoadSong);
                downloadButton = (ImageButton) activity.findViewById(R.id.imageButton_play_dialog_download);
                pauseButton = (ImageButton) activity.findViewById(R.id.imageButton_play_dialog_pause);
                closeButton = (ImageButton) activity.findViewById(R.id.imageButton_play_dialog_close);
                progressBar = (SeekBar) activity.findViewById(R.id.songProgressBar);
                titleView = (TextView) activity.findViewById(R.id.textView_play_dialog_title);

                playerLayout.setVisibility(View.GONE);

                progressUpdater = new Runnable() {
                        @Override
                        public void run() {
                                if (mediaPlayer != null) {

                                        try {
                                                // isPlaying throws IllegalStateException on a
                                                // released player, which the outer catch absorbs so
                                                // the loop still reposts.
                                                if (mediaPlayer.isPlaying()) {
                                                        try {
                                                                long totalLength = mediaPlayer.getDuration();
                                                                // Both positions are cut to whole seconds before
                                                                // dividing: at 95,500 ms of 190,900 ms this is 95 /
                                                                // 190 = 0.5, so progress 50.
                                                                int progress = (int) (((double) (mediaPlayer.getCurrentPosition() / 1000l) / (double) (totalLength / 1000l)) * 100);
                                                                progressBar.setProgress(progress);
                                                        } catch (Exception e) {
                                                                e.printStackTrace();
                                                        }
                                                }
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                }

                                // Reposting here keeps the loop alive until
                                // handler.removeCallbacks takes it out, which only the seek bar
                                // callbacks do.
                                handler.postDelayed(this, 150);
                        }
                };
        }

        /**
         * Stops and releases the current player and clears the notification. Each step swallows
         * its own exceptions, so it can be called before any player exists or after one was
         * released; the field still refers to the released instance afterwards.
         */
        final void stopPlayback() {
                try {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                } catch (Exception e) {
                }

                try {
                        cancelNotification();
                } catch (Exception e) {
                }
        }

        /**
         * Streams streamURL under the given title; autoPlay plays no part in playback and only
         * goes to SongDownloadTask.
         */
        public final void playWithDownload(final String title, final String streamURL, final boolean autoPlay) {
                pauseButton.setBackgroundResource(R.drawable.pb_pause);
                //Enable download button
                downloadButton.setVisibility(View.VISIBLE);

                // Releases the previous player and its notification before the field is replaced
                // below.
                stopPlayback();

                // A click listener, even an empty one, makes the panel clickable, so taps on it
                // are consumed instead of reaching the views behind.
                playerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                });
                playerLayout.setVisibility(View.VISIBLE);

                try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(streamURL);
                        // prepareAsync returns at once; playback begins only when the prepared
                        // listener runs.
                        mediaPlayer.prepareAsync();
                        progressBar.setProgress(0);
                        // A maximum of 100 matches the percentage that the updater and
                        // onStopTrackingTouch compute.
                        progressBar.setMax(100);

                        scheduleProgressUpdate();

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaplayer) {
                                        // Start the audio
                                        try {
                                                mediaPlayer.start();
                                        } catch (Exception ee) {
                                                ee.printStackTrace();
                                        }
                                }
                        });

                        // One controller serves the bar and completion for every song, since it
                        // always reads the current mediaPlayer field.
                        progressBar.setOnSeekBarChangeListener(this);
                        mediaPlayer.setOnCompletionListener(this);

                        Intent intent = new Intent(activity, MainActivity.class);
                        // Tapping the notification brings up MainActivity.
                        PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);

                        // Build notification
                        NotificationCompat.Builder noti = new NotificationCompat.Builder(activity).setSmallIcon(R.drawable.icon).setContentTitle("Music Playing").setContentText("Playing " + title).setContentIntent(pIntent);

                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                        // Id 1 is shared by both play methods and cancelNotification, so a new
                        // song replaces the previous notification.
                        notificationManager.notify(1, noti.getNotification());

                        // Selecting the view is what lets a marquee TextView scroll a long title.
                        titleView.setText(title);
                        titleView.setSelected(true);

                        // Buttons are rebound on every play call so their handlers use this call's
                        // title, URL and autoPlay.
                        closeButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        try {
                                                Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
                                                playerLayout.startAnimation(slideDown);
                                                playerLayout.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                        // Stopping after the panel is hidden means the close
                                        // button also clears the notification.
                                        stopPlayback();
                                }
                        });

                        //play-pause toggle
                        pauseButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        try {

                                                // The icon shows what the next tap will do: pb_play
                                                // while paused, pb_pause while playing.
                                                if (mediaPlayer.isPlaying()) {
                                                        mediaPlayer.pause();
                                                        pauseButton.setBackgroundResource(R.drawable.pb_play);
                                                } else {
                                                        // start() also works after a song ends, since
                                                        // onCompletion leaves the player prepared at
                                                        // position 0.
                                                        mediaPlayer.start();
                                                        pauseButton.setBackgroundResource(R.drawable.pb_pause);
                                                }

                                        } catch (Exception e) {
                                                e.printStackTrace();
                                                Log.e("EXCEPTION", e.toString());
                                        }
                                }
                        });

                        downloadButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        try {
                                                // A new task is made on each tap, since an AsyncTask
                                                // instance can be executed only once.
                                                SongDownloadTask sd = new SongDownloadTask(activity, autoPlay, streamURL, title);
                                                sd.execute("");
                                        } catch (Exception ex) {
                                        }
                                }
                        });
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }


        /**
         * Plays a local file through the same steps as playWithDownload, with the download button
         * hidden. A playback error or a failure during setup shows the error toast, slides the
         * panel away and stops the player.
         */
        public final void playFromFile(final String songName, final String filePath) {
                pauseButton.setBackgroundResource(R.drawable.pb_pause);

                downloadButton.setVisibility(View.GONE);
                stopPlayback();

                playerLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                });
                playerLayout.setVisibility(View.VISIBLE);

                try {
                        mediaPlayer = new MediaPlayer();
                        mediaPlayer.setDataSource(filePath);
                        mediaPlayer.prepareAsync();
                        progressBar.setProgress(0);
                        progressBar.setMax(100);

                        scheduleProgressUpdate();

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                @Override
                                public void onPrepared(MediaPlayer mediaplayer) {
                                        // Start the audio
                                        try {
                                                mediaPlayer.start();
                                        } catch (Exception ee) {
                                                ee.printStackTrace();
                                        }
                                }
                        });

                        // Covers errors reported after setup; the catch below covers exceptions
                        // thrown while setting up.
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                @Override
                                public boolean onError(MediaPlayer mp, int what, int extra) {
                                        Toast.makeText(activity, R.string.error_playing_music, Toast.LENGTH_LONG).show();
                                        try {
                                                Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
                                                playerLayout.startAnimation(slideDown);
                                                playerLayout.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }
                                        stopPlayback();
                                        return false;
                                }
                        });

                        progressBar.setOnSeekBarChangeListener(this);
                        mediaPlayer.setOnCompletionListener(this);

                        Intent intent = new Intent(activity, MainActivity.class);
                        PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);

                        // Build notification
                        NotificationCompat.Builder noti = new NotificationCompat.Builder(activity).setSmallIcon(R.drawable.icon).setContentTitle("Music Playing").setContentText("Playing " + songName).setContentIntent(pIntent);

                        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

                        notificationManager.notify(1, noti.getNotification());

                        titleView.setText(songName);
                        titleView.setSelected(true);

                        closeButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        try {
                                                Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
                                                playerLayout.startAnimation(slideDown);
                                                playerLayout.setVisibility(View.GONE);
                                        } catch (Exception e) {
                                                e.printStackTrace();
                                        }

                                        stopPlayback();
                                }
                        });

                        //play-pause toggle
                        pauseButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                        try {

                                                if (mediaPlayer.isPlaying()) {
                                                        mediaPlayer.pause();
                                                        pauseButton.setBackgroundResource(R.drawable.pb_play);
                                                } else {
                                                        mediaPlayer.start();
                                                        pauseButton.setBackgroundResource(R.drawable.pb_pause);
                                                }

                                        } catch (Exception e) {
                                                e.printStackTrace();
                                                Log.e("EXCEPTION", e.toString());
                                        }
                                }
                        });

                } catch (Exception e) {
                        // Setup failed, for example setDataSource threw for a missing file; the
                        // panel is hidden the same way the close button does it.
                        e.printStackTrace();
                        Toast.makeText(activity, R.string.error_playing_music, Toast.LENGTH_LONG).show();
                        try {
                                Animation slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down);
                                playerLayout.startAnimation(slideDown);
                                playerLayout.setVisibility(View.GONE);
                        } catch (Exception ee) {
                                ee.printStackTrace();
                        }

                        stopPlayback();
                }
        }

        /**
         * Performs the same two steps as stopPlayback, each with its failures ignored.
         */
        final void releasePlayer() {
                try {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                } catch (Exception e) {
                }
                try {
                        cancelNotification();
                } catch (Exception e) {
                }
        }

        /**
         * Clears the notification that both play methods post under id 1.
         */
        private void cancelNotification() {
                NotificationManager nMgr = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                nMgr.cancel(1);
        }


        /**
         * Rewinds to 0 and shows the play icon without releasing the player, so the next
         * pause-button tap calls start() and replays from the beginning.
         */
        @Override
        public final void onCompletion(MediaPlayer mp) {
                mediaPlayer.seekTo(0);
                progressBar.setProgress(0);
                pauseButton.setBackgroundResource(R.drawable.pb_play);
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
                // remove message Handler from updating progress bar
                handler.removeCallbacks(progressUpdater);
        }

        /**
         * Converts the released 0–100 position to milliseconds in whole seconds: 50 on a 190,900
         * ms track gives 0.5 × 190 = 95.0, so seekTo(95000). Any exception, such as no player yet,
         * is swallowed before scheduleProgressUpdate runs, leaving the bar without updates.
         */
        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
                try {
                        handler.removeCallbacks(progressUpdater);
                        int totalDuration = mediaPlayer.getDuration();
                        int currentPosition = (int) (seekBar
                                .getProgress() / 100.0 * (totalDuration / 1000)) * 1000;
                        mediaPlayer.seekTo(currentPosition);
                        // update timer progress again
                        scheduleProgressUpdate();
                } catch (Exception e) {
                }
        }

        /**
         * Starts the loop 100 ms from now; progressUpdater then reposts itself every 150 ms.
         */
        private void scheduleProgressUpdate() {
                // Handler for updating progressbar
                handler.postDelayed(progressUpdater, 100);
        }
}
