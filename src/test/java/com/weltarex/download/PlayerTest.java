/*
 * Drives the player bar end to end against the stub services: a search runs from the Search tab
 * with the country stored in the config_data preferences, a result row is tapped, and its stream
 * plays in the Robolectric media player, whose 200-second length comes from AppHost. Assertions
 * read the bar's views, the notification with id 1, and the controller's private mediaPlayer field
 * taken by reflection.
 */
package com.weltarex.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
        private MainActivity activity;

        @Before
        public void start() throws Exception {
                activity = AppHost.start(AppHost.STUB_DATA);
        }

        /** Searches from the Search tab in the given country and taps the result at position. */
        private void playResult(String country, String keyword, int position) {
                // commit writes synchronously, so the search started below already sees this
                // country.
                activity.getSharedPreferences("config_data", 0).edit().putString("countryCode", country).commit();
                ((EditText) activity.findViewById(R.id.search_edit_text)).setText(keyword);
                activity.findViewById(R.id.bt_search).performClick();
                // The first idle delivers the search results; the second, after the row tap,
                // delivers the load task.
                AppHost.idle();
                shadowOf((ListView) activity.findViewById(R.id.lv_search_results)).performItemClick(position);
                AppHost.idle();
        }

        private int background(int id) {
                // getCreatedFromResId gives the drawable resource the background was made from, so
                // the play and pause icons compare by id.
                return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
        }

        private Notification notification() {
                // Null when no notification with id 1 is posted, which the close check relies on.
                return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        }

        private MediaPlayer player() {
                return ReflectionHelpers.getField(activity.playerController, "mediaPlayer");
        }

        @Test
        public void tappedResultStreamsInTheBar() {
                playResult("US", "night drive", 0);
                assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayout_LoadSong).getVisibility());
                assertEquals("Night Drive", ((TextView) activity.findViewById(R.id.textView_play_dialog_title)).getText().toString());
                assertEquals(View.VISIBLE, activity.findViewById(R.id.imageButton_play_dialog_download).getVisibility());
                // The stream URL itself is played; nothing is saved before playing.
                assertEquals(DataSource.toDataSource("http://api.jamendo.com/media/song3.mp3"), shadowOf(player()).getDataSource());
                assertTrue(player().isPlaying());
                assertEquals("Music Playing", shadowOf(notification()).getContentTitle());
                assertEquals("Playing Night Drive", shadowOf(notification()).getContentText());

                Track noStream = new Track();
                noStream.setTitle("Short");
                // A URL with no host fails to load, and the bar keeps showing the earlier song.
                noStream.setStream("http:");
                new SongLoadTask(activity).execute(noStream);
                AppHost.idle();
                assertEquals(activity.getString(R.string.error_loading_music), ShadowToast.getTextOfLatestToast());
                assertEquals("Night Drive", ((TextView) activity.findViewById(R.id.textView_play_dialog_title)).getText().toString());
        }

        @Test
        public void barPausesSeeksRewindsAndCloses() {
                playResult("US", "night drive", 0);
                View pause = activity.findViewById(R.id.imageButton_play_dialog_pause);
                // The toggle swaps the background between pb_pause while playing and pb_play while
                // paused.
                assertEquals(R.drawable.pb_pause, background(R.id.imageButton_play_dialog_pause));
                pause.performClick();
                assertFalse(player().isPlaying());
                assertEquals(R.drawable.pb_play, background(R.id.imageButton_play_dialog_pause));
                pause.performClick();
                assertTrue(player().isPlaying());
                assertEquals(R.drawable.pb_pause, background(R.id.imageButton_play_dialog_pause));

                // A drag to 50% of 200 s seeks to 100 s.
                SeekBar seekBar = (SeekBar) activity.findViewById(R.id.songProgressBar);
                activity.playerController.onStartTrackingTouch(seekBar);
                // Progress is set between start and stop tracking, as a drag would, so the seek
                // happens on release.
                seekBar.setProgress(50);
                activity.playerController.onStopTrackingTouch(seekBar);
                AppHost.idle();
                assertEquals(100000, player().getCurrentPosition());

                // Advancing the clock by the whole song length reaches completion: position,
                // progress and icon all return to the start.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.SONG_MS));
                assertEquals(0, player().getCurrentPosition());
                assertEquals(0, seekBar.getProgress());
                assertEquals(R.drawable.pb_play, background(R.id.imageButton_play_dialog_pause));

                // Close hides the bar and cancels notification 1.
                activity.findViewById(R.id.imageButton_play_dialog_close).performClick();
                assertEquals(View.GONE, activity.findViewById(R.id.LinearLayout_LoadSong).getVisibility());
                assertNull(notification());
        }

        @Test
        public void downloadSavesTheStreamIntoTheLibrary() throws Exception {
                File folder = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.download_folder));
                // pleer's result (the second) is ready, so its saved file plays at once.
                playResult("DE", "summer rain", 1);
                // AppHost makes SongDownloadTask run inline, so this idle only delivers its
                // result.
                activity.findViewById(R.id.imageButton_play_dialog_download).performClick();
                AppHost.idle();
                assertEquals(activity.getString(R.string.song_downloaded), ShadowToast.getTextOfLatestToast());
                File saved = new File(folder, "Summer Rain.mp3");
                // The saved file equals the stub's media file byte for byte.
                assertArrayEquals(Files.readAllBytes(new File(AppHost.STUB_DATA, "media/song1.mp3").toPath()),
                        Files.readAllBytes(saved.toPath()));
                // Once the song is on disk the download button hides.
                assertEquals(View.GONE, activity.findViewById(R.id.imageButton_play_dialog_download).getVisibility());

                // A stream the stub can't deliver makes the download fail, and no Gone.mp3 is left
                // behind.
                activity.playerController.playWithDownload("Gone", "http://api.jamendo.com/media/gone.mp3", false);
                activity.findViewById(R.id.imageButton_play_dialog_download).performClick();
                AppHost.idle();
                assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
                assertFalse(new File(folder, "Gone.mp3").exists());

                activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
                AppHost.idle();
                ListView library = (ListView) activity.findViewById(R.id.lv_list_song_lib);
                // Only the saved song is listed, stored as title, "-#-", then path.
                assertEquals(1, library.getAdapter().getCount());
                assertEquals("Summer Rain.mp3-#-" + saved.getPath(), library.getAdapter().getItem(0));
        }
}
