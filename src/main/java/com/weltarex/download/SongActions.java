/*
 * Provides two song actions for MainActivity: sharing an audio file through the system chooser,
 * and, after a confirmation dialog, adding a file to the media store as ringtone, notification,
 * alarm and music, then opening the sound settings.
 */
package com.weltarex.download;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Window;
import android.widget.Toast;

public final class SongActions {
        MainActivity activity;

        public SongActions(MainActivity mainActivity) {
                this.activity = mainActivity;
        }

        final void shareSong(String songPath) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("audio/*");
                // The plain path is parsed as it is, so the extra carries a URI with no scheme,
                // such as "/dir/a.mp3".
                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(songPath));
                activity.startActivity(Intent.createChooser(shareIntent,
                        "Share Sound File"));
        }

        /**
         * An empty path shows the "select a song first" toast instead of the dialog.
         */
        final void setAsRingtone(final String title, final String path) {

                if (!path.equals("")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        // One row marks the file for every sound type at once,
                                        // uses the title as both title and artist, and always
                                        // states the MIME type "audio/mp3".
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.MediaColumns.DATA, path);
                                        values.put(MediaStore.MediaColumns.TITLE, title);
                                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mp3");
                                        values.put(MediaStore.Audio.Media.ARTIST, title);
                                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                        values.put(MediaStore.Audio.Media.IS_ALARM, true);
                                        values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                                        // getContentUriForPath picks the internal or external
                                        // audio table from where the path lives. Inserting the row
                                        // does not set any default ringtone; the user does that in
                                        // the sound settings opened next.
                                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(path);
                                        activity.getContentResolver().insert(uri, values);
                                        try {
                                                activity.startActivity(new Intent(Settings.ACTION_SOUND_SETTINGS));
                                                Toast.makeText(activity, R.string.ringtone_set, Toast.LENGTH_LONG).show();
                                        } catch (Throwable t) {
                                                Toast.makeText(activity, R.string.set_ringtone_error, Toast.LENGTH_LONG).show();

                                        }
                                }
                        });
                        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                }
                        });

                        AlertDialog alert = builder.create();
                        // Requested before show, which is when a window feature has to be set.
                        alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        alert.setMessage("Set " + title + " as ringtone ?");
                        alert.setIcon(R.drawable.icon);
                        alert.show();
                } else {
                        Toast.makeText(activity, R.string.select_song_first, Toast.LENGTH_LONG).show();
                }
        }

}
