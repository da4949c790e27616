/*
 * Carries out the option chosen in the row menu that ItemClickListener builds, using the name,
 * path and raw entry captured when the row was tapped. Playing, ringtone and sharing go to helpers
 * on MainActivity; favorites and delete go back to LibraryFragment.
 */
package com.weltarex.download;

import android.content.DialogInterface;

final class MenuClickListener implements DialogInterface.OnClickListener {
        final ItemClickListener listener;
        final String name;
        final String path;
        final String entry;

        MenuClickListener(ItemClickListener listener, String name, String path, String entry) {
                this.listener = listener;
                this.name = name;
                this.path = path;
                this.entry = entry;
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
                // The cast assumes the fragment is hosted by MainActivity; which is the option's
                // index in ItemClickListener's array, and any other value does nothing.
                MainActivity mainActivity = (MainActivity) (listener.fragment.getActivity());
                if (which == 0) {
                        mainActivity.playerController.playFromFile(name, path);
                } else if (which == 1) {
                        // The favorite stores the whole "name-#-path" entry, which is the text
                        // removeFromFavorites later searches for the path.
                        listener.fragment.addToFavorites(entry);
                } else if (which == 2) {
                        mainActivity.mediaActions.setAsRingtone(name, path);
                } else if (which == 3) {
                        mainActivity.mediaActions.shareSong(path);
                } else if (which == 4) {
                        listener.fragment.deleteSong(path);
                }
        }
}
