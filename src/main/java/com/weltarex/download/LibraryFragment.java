/*
 * Lists the files in the app's download folder on external storage, filters them by a search box,
 * and keeps favorites in shared preferences. Each row is the string "fileName-#-fullPath", which
 * ItemClickListener splits back apart and addToFavorites stores whole. The list is rebuilt rather
 * than edited: onCreateView, filterSongs on each search edit, and refreshList after a delete each
 * make a new list from a fresh directory listing and attach a new adapter. deleteSong ties the
 * pieces together by removing the file, pruning favorites that mention its path, and reloading.
 */
package com.weltarex.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LibraryFragment extends SherlockFragment {
        View rootView;
        EditText searchEdit;
        /**
         * Static, so it holds the list view from the most recent onCreateView; ItemClickListener
         * reads rows from it through the fragment.
         */
        public static ListView listView;
        SongListAdapter adapter;

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                rootView = inflater.inflate(R.layout.fragment_library, container, false);
                listView = (ListView) rootView.findViewById(R.id.lv_list_song_lib);
                listView.setLongClickable(false);
                // The listener keeps this fragment so the row menu can call addToFavorites and
                // deleteSong on it.
                listView.setOnItemClickListener(new ItemClickListener(this));
                List<String> list = new ArrayList<String>();

                File root = Environment.getExternalStorageDirectory();
                // download_folder is appended straight to the storage root's absolute path, with
                // no separator added here.
                String path = root.getAbsolutePath() + getString(R.string.download_folder);
                File f = new File(path);

                // When the folder is missing only a toast shows; no adapter is attached and
                // searchEdit is not looked up.
                if (!f.exists())
                        Toast.makeText(getActivity(), R.string.no_songs_downloaded, Toast.LENGTH_LONG).show();
                else {
                        File[] files = f.listFiles();
                        if (files.length > 0) {
                                // The adapter is created with the list before the loop below fills
                                // it.
                                adapter = new SongListAdapter(getActivity(), list);
                                listView.setAdapter(adapter);
                                for (File file : files) {
                                        String fullFileName = file.getPath();// fullPath
                                        // For example, file a.mp3 in /dir gives the row
                                        // "a.mp3-#-/dir/a.mp3".
                                        list.add(file.getName() + "-#-" + fullFileName);
                                }

                                if (list.isEmpty()) Toast.makeText(getActivity(), R.string.no_songs_downloaded, Toast.LENGTH_LONG).show();

                                // searchEdit is looked up only on this path, so filterSongs can
                                // run only after the folder had at least one entry here.
                                searchEdit = (EditText) rootView.findViewById(R.id.search_lib_edit_text);

                                // The box appears only for more than 10 entries: 11 show it, 10 or
                                // fewer hide it. Subfolders count too, since listFiles returns
                                // every entry.
                                if (files.length > 10) {
                                        searchEdit.setVisibility(EditText.VISIBLE);
                                } else {
                                        searchEdit.setVisibility(EditText.GONE);
                                }


                                // Enabling Search Filter
                                searchEdit.addTextChangedListener(new TextWatcher() {

                                        @Override
                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }

                                        @Override
                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        @Override
                                        public void afterTextChanged(Editable s) {
                                                // Runs after every change, including clearing the
                                                // text, which brings back the full list.
                                                filterSongs();
                                        }
                                });

                        } else Toast.makeText(getActivity(), R.string.no_songs_downloaded, Toast.LENGTH_LONG).show();
                }

                return rootView;
        }

        /**
         * Keeps the files whose name contains the trimmed query, ignoring case, and keeps all of
         * them when the query is empty. For example, " Rock " becomes "rock" and matches "My Rock
         * Song.mp3" but not "pop.mp3". The directory is listed again on each call, so files added
         * or removed since the view was built show up.
         */
        final void filterSongs() {
                String query = searchEdit.getText().toString().trim();
                List<String> list = new ArrayList<String>();

                File root = Environment.getExternalStorageDirectory();
                String path = root.getAbsolutePath() + getString(R.string.download_folder);

                File f = new File(path);
                File[] files = f.listFiles();
                if (files.length == 0) Toast.makeText(getActivity(), R.string.no_songs_downloaded, Toast.LENGTH_LONG).show();
                // A new adapter gets the empty list, which the loop then fills, replacing whatever
                // was shown.
                adapter = new SongListAdapter(getActivity(), list);
                listView.setAdapter(adapter);
                for (File file : files) {
                        String fullFileName = file.getPath();
                        String name = file.getName();
                        if (query.trim().equals(""))
                                list.add(name + "-#-" + fullFileName);
                        else {
                                if (name.toLowerCase().indexOf(query.toLowerCase()) >= 0)
                                        list.add(name + "-#-" + fullFileName);
                        }

                }
        }

        /**
         * Favorites are one JSON array string under key "data" in the "list_favorite" preferences,
         * with each element {"song": entry}. The duplicate check is a substring search of the
         * stored JSON text for the whole quoted entry, so "a.mp3" is not taken for "aa.mp3".
         */
        final void addToFavorites(String entry) {
                try {
                        SharedPreferences sPrefs = getActivity().getSharedPreferences("list_favorite", Context.MODE_PRIVATE);
                        String data = sPrefs.getString("data", "");
                        // JSONObject.quote escapes the entry the same way JSONArray.toString wrote
                        // the stored text, so the quoted form can be found in it verbatim.
                        if (data.indexOf(JSONObject.quote(entry)) < 0) {

                                JSONObject arrayobj = new JSONObject();
                                try {
                                        arrayobj.put("song", entry);
                                } catch (JSONException e) {
                                        e.printStackTrace();
                                }

                                JSONArray jArray;

                                // With nothing stored yet a new array is started; otherwise the
                                // stored one is parsed so the new object goes after the existing
                                // favorites.
                                if (data.equals(""))
                                        jArray = new JSONArray();
                                else {
                                        try {
                                                jArray = new JSONArray(data);
                                        } catch (JSONException e) {
                                                jArray = null;
                                                e.printStackTrace();
                                        }
                                }
                                jArray.put(arrayobj);

                                // The whole array is written back under "data"; commit saves
                                // synchronously.
                                sPrefs.edit().putString("data", jArray.toString()).commit();
                        }
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Deletes the file, then prunes favorites containing its path and reloads the list. A
         * false result from delete is turned into an exception so it reaches the "could not
         * delete" toast; failures in the two follow-up steps are caught separately, so they never
         * replace the success toast already shown.
         */
        final void deleteSong(String filePath) {
                try {

                        File file = new File(filePath);
                        if (!file.delete())
                                throw new java.io.IOException("Could not delete " + filePath);
                        Toast.makeText(getActivity(), R.string.file_deleted, Toast.LENGTH_SHORT).show();
                        try {
                                removeFromFavorites(filePath);
                        } catch (Exception e) {
                                e.printStackTrace();
                        }
                        try {
                                refreshList();
                        } catch (Exception p) {
                                p.printStackTrace();
                        }
                } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.could_not_delete, Toast.LENGTH_SHORT).show();
                }
        }

        /**
         * Rewrites the favorites array, keeping each object whose JSON text, after every backslash
         * is removed, does not contain filePath. Removing backslashes undoes escaping such as "\/"
         * in the stored text: {"song":"a.mp3-#-\/dir\/a.mp3"} becomes
         * {"song":"a.mp3-#-/dir/a.mp3"}, which contains "/dir/a.mp3" and is dropped. As a
         * substring test, it also drops a favorite whose path merely contains filePath, such as
         * "/dir/a.mp3.bak".
         */
        private void removeFromFavorites(String filePath) {
                try {
                        SharedPreferences sPrefs = getActivity().getSharedPreferences("list_favorite", Context.MODE_PRIVATE);
                        String data = sPrefs.getString("data", "");
                        JSONObject obj;
                        JSONArray jArray;
                        JSONArray kept = new JSONArray();
                        try {
                                jArray = new JSONArray(data);
                        } catch (JSONException e) {
                                jArray = null;
                                e.printStackTrace();
                        }
                        for (int i = 0; i < jArray.length(); i++) {
                                obj = (JSONObject) jArray.get(i);
                                if (obj.toString().replace("\\", "").indexOf(filePath) < 0) {
                                        kept.put(obj);
                                }
                        }

                        sPrefs.edit().putString("data", kept.toString()).commit();

                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * Rebuilds the full, unfiltered list after a delete and leaves the search box and its text
         * as they are. The adapter is set once before the loop and again with the filled list, so
         * the view ends up bound to the complete rows.
         */
        private void refreshList() {
                List<String> list = new ArrayList<String>();
                File root = Environment.getExternalStorageDirectory();
                String path = root.getAbsolutePath() + getString(R.string.download_folder);
                File f = new File(path);
                if (!f.exists())
                        Toast.makeText(getActivity(), R.string.no_songs_downloaded, Toast.LENGTH_LONG).show();
                File[] files = f.listFiles();
                if (files.length == 0) Toast.makeText(getActivity(), R.string.no_songs_downloaded, Toast.LENGTH_LONG).show();
                adapter = new SongListAdapter(getActivity(), list);
                listView.setAdapter(adapter);

                for (File file : files) {
                        String fullFileName = file.getPath();

                        list.add(file.getName() + "-#-" + fullFileName);
                }

                if (list.isEmpty()) {
                        Toast.makeText(getActivity(), R.string.no_songs_downloaded, Toast.LENGTH_LONG).show();
                }

                adapter = new SongListAdapter(getActivity(), list);
                listView.setAdapter(adapter);
                listView.refreshDrawableState();
        }
}
