/*
 * Exercises the Library tab against real files in the emulated download folder. Each test starts a
 * fresh app through AppHost, creates empty files, then calls showLibrary so the tab rescans. Rows
 * are found by their stored "name-#-path" string, and the dialog a tap opens is driven by option
 * index: 0 plays, 1 adds a favorite, 2 sets a ringtone, 3 shares and 4 deletes. Favorites are read
 * back as the JSON array kept under "data" in the list_favorite preferences.
 */
package com.weltarex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
        private MainActivity activity;
        private File folder;

        @Before
        public void start() throws Exception {
                activity = AppHost.start(AppHost.STUB_DATA);
                // The same path SongDownloadTask writes to: storage root plus the download_folder
                // string.
                folder = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.download_folder));
        }

        private void addSongs(String... names) throws Exception {
                // The files are empty, since only names and paths matter to the library; a name
                // with a slash needs its subfolder made first.
                folder.mkdirs();
                for (String name : names) {
                        new File(folder, name).createNewFile();
                }
        }

        /** Shows the Library tab again, so that it rescans its folder. */
        private void showLibrary() {
                ActionBar bar = activity.getSupportActionBar();
                // Search then Library detaches and reattaches the library fragment, which rebuilds
                // its view; selecting Library while shown would do nothing.
                bar.selectTab(bar.getTabAt(0));
                bar.selectTab(bar.getTabAt(1));
                AppHost.idle();
        }

        private ListView list() {
                return (ListView) activity.findViewById(R.id.lv_list_song_lib);
        }

        /** The titles that the rows show, sorted. */
        private List<String> titles() {
                ListAdapter adapter = list().getAdapter();
                List<String> titles = new ArrayList<>();
                // A missing adapter counts as no rows instead of failing.
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                        // Rows are built through getView, so these are the titles SongListAdapter
                        // shows, the part before "-#-".
                        titles.add(((TextView) adapter.getView(i, null, list()).findViewById(R.id.tv_song_item_title)).getText().toString());
                }
                // Sorted so checks don't depend on the library's order; "Album" comes before
                // "Two.mp3".
                titles.sort(null);
                return titles;
        }

        /** Taps the row of the file and picks an option of its dialog. */
        private void choose(String name, int option) {
                ListAdapter adapter = list().getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                        // Matches the whole stored item, so the path must be the one the library
                        // records for that file.
                        if (adapter.getItem(i).equals(name + "-#-" + new File(folder, name).getPath())) {
                                shadowOf(list()).performItemClick(i);
                        }
                }
                // Picks by index from the latest dialog's item list.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
                AppHost.idle();
        }

        private String favorites() {
                // An empty string when nothing has been stored yet.
                return activity.getSharedPreferences("list_favorite", 0).getString("data", "");
        }

        @Test
        public void listsFilesByNameAndFiltersMoreThanTen() throws Exception {
                // With no folder at all the tab shows the no-songs toast.
                showLibrary();
                assertEquals(activity.getString(R.string.no_songs_downloaded), ShadowToast.getTextOfLatestToast());
                // Reset so the next check sees a new toast, not this one.
                ShadowToast.reset();
                folder.mkdirs();
                // An empty folder also counts as no songs.
                showLibrary();
                assertEquals(activity.getString(R.string.no_songs_downloaded), ShadowToast.getTextOfLatestToast());

                List<String> ten = new ArrayList<>();
                for (int i = 0; i < 10; i++) {
                        ten.add("Song " + i + ".mp3");
                }
                addSongs(ten.toArray(new String[0]));
                showLibrary();
                // "Song 0.mp3" to "Song 9.mp3" are already sorted, so the built list compares
                // directly.
                assertEquals(ten, titles());
                EditText filter = (EditText) activity.findViewById(R.id.search_lib_edit_text);
                // Up to ten songs the filter stays hidden; the eleventh file below makes it
                // visible.
                assertEquals(View.GONE, filter.getVisibility());

                addSongs("My Rock Song.mp3");
                showLibrary();
                assertEquals(11, titles().size());
                // Looked up again because showLibrary rebuilt the view.
                filter = (EditText) activity.findViewById(R.id.search_lib_edit_text);
                assertEquals(View.VISIBLE, filter.getVisibility());
                // The filter ignores case: "ROCK" leaves only "My Rock Song.mp3".
                filter.setText("ROCK");
                assertEquals(List.of("My Rock Song.mp3"), titles());
                // A filter of one space shows all eleven again.
                filter.setText(" ");
                assertEquals(11, titles().size());
        }

        @Test
        public void playShowsTheBarWithoutDownloadAndAMissingFileFails() throws Exception {
                addSongs("One.mp3", "Two.mp3");
                showLibrary();
                choose("One.mp3", 0);
                // Option 0 plays in the bar, with no download button for a file already on disk.
                assertEquals(View.VISIBLE, activity.findViewById(R.id.LinearLayout_LoadSong).getVisibility());
                assertEquals(View.GONE, activity.findViewById(R.id.imageButton_play_dialog_download).getVisibility());
                assertEquals("One.mp3", ((TextView) activity.findViewById(R.id.textView_play_dialog_title)).getText().toString());

                // Deleted after listing, so the row stays but AppHost's media info provider
                // returns null for the missing path and playing fails.
                new File(folder, "Two.mp3").delete();
                choose("Two.mp3", 0);
                assertEquals(activity.getString(R.string.error_playing_music), ShadowToast.getTextOfLatestToast());
                // The failed play hides the bar again.
                assertEquals(View.GONE, activity.findViewById(R.id.LinearLayout_LoadSong).getVisibility());
        }

        @Test
        public void favoriteIsStoredOnce() throws Exception {
                addSongs("One.mp3");
                showLibrary();
                choose("One.mp3", 1);
                // The same song chosen twice is stored once.
                choose("One.mp3", 1);
                JSONArray stored = new JSONArray(favorites());
                assertEquals(1, stored.length());
                // The stored entry keeps the full row string under "song".
                assertEquals("One.mp3-#-" + new File(folder, "One.mp3").getPath(), stored.getJSONObject(0).getString("song"));
        }

        @Test
        public void ringtoneIsInsertedOnlyAfterOk() throws Exception {
                addSongs("One.mp3");
                showLibrary();
                String path = new File(folder, "One.mp3").getPath();
                ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
                choose("One.mp3", 2);
                // The negative button cancels, so nothing is inserted.
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
                AppHost.idle();
                assertTrue(resolver.getInsertStatements().isEmpty());

                choose("One.mp3", 2);
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                AppHost.idle();
                // Confirming inserts one MediaStore row with the file's path and IS_RINGTONE true,
                // then opens sound settings and shows a toast.
                assertEquals(1, resolver.getInsertStatements().size());
                assertEquals(MediaStore.AUTHORITY, resolver.getInsertStatements().get(0).getUri().getAuthority());
                assertEquals(path, resolver.getInsertStatements().get(0).getContentValues().getAsString(MediaStore.MediaColumns.DATA));
                assertTrue(resolver.getInsertStatements().get(0).getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
                assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
                assertEquals(activity.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());

                // With the name "None" and an empty path, setAsRingtone only asks for a song to be
                // chosen.
                activity.mediaActions.setAsRingtone("None", "");
                assertEquals(activity.getString(R.string.select_song_first), ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void shareOffersTheFileAsAudioStream() throws Exception {
                addSongs("One.mp3");
                showLibrary();
                choose("One.mp3", 3);
                Intent chooser = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
                assertEquals(Intent.ACTION_SEND, send.getAction());
                assertEquals("audio/*", send.getType());
                // The stream extra is the bare path parsed as a Uri, with no scheme.
                assertEquals(Uri.parse(new File(folder, "One.mp3").getPath()), send.getParcelableExtra(Intent.EXTRA_STREAM));
        }

        @Test
        public void deleteRemovesFileAndFavoriteAndRelists() throws Exception {
                addSongs("One.mp3", "Two.mp3");
                showLibrary();
                choose("One.mp3", 1);
                choose("Two.mp3", 1);
                // Both songs are favorites first, so the delete must remove One's entry and keep
                // Two's.
                choose("One.mp3", 4);
                assertFalse(new File(folder, "One.mp3").exists());
                assertEquals(activity.getString(R.string.file_deleted), ShadowToast.getTextOfLatestToast());
                assertEquals(List.of("Two.mp3"), titles());
                JSONArray stored = new JSONArray(favorites());
                assertEquals(1, stored.length());
                assertTrue(stored.getJSONObject(0).getString("song").startsWith("Two.mp3-#-"));

                // A folder that holds a file is not removed, and says so.
                new File(folder, "Album").mkdir();
                addSongs("Album/Three.mp3");
                showLibrary();
                choose("Album", 1);
                choose("Album", 4);
                assertEquals(activity.getString(R.string.could_not_delete), ShadowToast.getTextOfLatestToast());
                // The failed delete leaves the row listed and both favorites stored.
                assertEquals(List.of("Album", "Two.mp3"), titles());
                assertEquals(2, new JSONArray(favorites()).length());
        }
}
