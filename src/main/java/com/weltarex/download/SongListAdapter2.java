/*
 * Shows a list of Track objects as song_item rows with title, artist and album, reusing row views
 * that the list passes back.
 */
package com.weltarex.download;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public final class SongListAdapter2 extends BaseAdapter {

        Context context;
        List<Track> songs;

        public SongListAdapter2(Context context, List<Track> songs) {
                this.context = context;
                this.songs = songs;
        }

        @Override
        public final int getCount() {
                // A null list counts as empty, so the view shows no rows.
                return songs != null ? songs.size() : 0;
        }

        @Override
        public final Object getItem(int position) {
                // Every position gives null, so getItemAtPosition on a list using this adapter
                // returns null, and the tracks are reachable only through songs.
                return null;
        }

        @Override
        public final long getItemId(int position) {
                return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                        // The inflater comes from context, which must therefore be an Activity;
                        // attachToRoot false leaves adding the row to the ListView.
                        convertView = ((Activity) context).getLayoutInflater()
                                .inflate(R.layout.song_item, parent, false);
                }

                TextView title = (TextView) convertView.findViewById(R.id.tv_song_item_title);
                TextView subTitle = (TextView) convertView
                        .findViewById(R.id.tv_song_item_subtitle);
                TextView album = (TextView) convertView.findViewById(R.id.tv_song_album);

                // The fields are set on every call, recycled row or not, so a reused row never
                // keeps the previous track's text.
                title.setText(songs.get(position).getTitle());
                subTitle.setText(songs.get(position).getArtist());// subtitle
                album.setText(songs.get(position).getAlbum());

                return convertView;
        }

}
