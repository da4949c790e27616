/*
 * Turns a tap on a library row into a five-option action menu. The row's text, in the
 * "name-#-path" form LibraryFragment builds, is split into file name and full path, and those two
 * plus the unsplit text go to a MenuClickListener that acts on whichever option is picked.
 */
package com.weltarex.download;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
        final LibraryFragment fragment;

        ItemClickListener(LibraryFragment fragment) {
                this.fragment = fragment;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Splitting "a.mp3-#-/dir/a.mp3" on "-#-" gives the name "a.mp3" at index 0 and
                // the path "/dir/a.mp3" at index 1.
                String[] libData = String.valueOf(fragment.listView.getItemAtPosition(position)).split("-#-");
                String entry = String.valueOf(fragment.listView.getItemAtPosition(position));
                String name = libData[0];
                String path = libData[1];

                // MenuClickListener dispatches on the position in this array, so reordering it
                // changes what each option does.
                CharSequence menu[] = new CharSequence[]{
                        fragment.getString(R.string.option_menu_play),
                        fragment.getString(R.string.option_menu_add_favorites),
                        fragment.getString(R.string.option_menu_set_ringtone),
                        fragment.getString(R.string.option_menu_share),
                        fragment.getString(R.string.option_menu_delete)};
                AlertDialog.Builder menuBuilder = new AlertDialog.Builder(fragment.getActivity());
                menuBuilder.setItems(menu, new MenuClickListener(this, name, path,entry));
                menuBuilder.create().show();
        }

}
