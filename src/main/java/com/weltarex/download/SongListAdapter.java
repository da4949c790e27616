/*
 * Backs the library ListView with the list the caller passes, kept by reference rather than
 * copied; counts and items are read from it on each call.
 */
package com.weltarex.download;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows library rows stored as "name-#-path" with the name as title. getItem gives the row's
 * string, which ItemClickListener splits back.
 */
public final class SongListAdapter extends BaseAdapter {

        Context context;
        List<String> songs;

        public SongListAdapter(Context context, List<String> songs) {
                this.context = context;
                this.songs = songs;
        }

        @Override
        public final int getCount() {
                return songs.size();
        }

        @Override
        public final Object getItem(int position) {
                return songs.get(position);
        }

        @Override
        public final long getItemId(int position) {
                // The position is the id, so ids shift when rows are removed.
                return position;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused as is; only new rows are inflated, and the context must
                // be an Activity for its inflater.
                if (convertView == null) {
                        convertView = ((Activity) context).getLayoutInflater()
                                .inflate(R.layout.song_item, parent, false);
                }

                TextView title = (TextView) convertView.findViewById(R.id.tv_song_item_title);
                // split keeps the text before the first "-#-": "One.mp3-#-/x/One.mp3" shows
                // "One.mp3", and a string without the marker shows whole.
                title.setText(songs.get(position).split("-#-")[0]);

                return convertView;
        }

}
