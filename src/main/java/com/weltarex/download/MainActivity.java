/*
 * Builds the main screen: the player controller and song actions are made first, then the two
 * action-bar tabs that each own one fragment, and last the remote config check. The update dialog
 * reads all of its texts, its URL and forceExit from AppUpdater's static fields, so these must be
 * filled before message 0 arrives. Its click handler opens the download URL on the positive button
 * and, when forceExit is "1", ends the app through exitApp, which releases the player before
 * finishing.
 */
package com.weltarex.download;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.weltarex.download.update.AppUpdater;

/**
 * The start: a Search and a Library tab above the player bar. It loads the remote config and
 * leaves through AppUpdater's exit dialog.
 */
public final class MainActivity extends SherlockFragmentActivity {
        /**
         * Package-private so that SongDownloadTask (activity.playerController.playFromFile) and
         * the tests can reach it.
         */
        PlayerController playerController;
        SongActions mediaActions;

        /**
         * AppUpdater sends message 0 from the config task's thread when an update is due; it is
         * handled on the main thread.
         */
        public Handler dialogHandler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                        // Any other what value is ignored.
                        if (msg.what == 0) {
                                showUpdateDialog();
                        }
                }
        };

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_main);
                // Created before the tabs, since adding the first tab selects it and shows its
                // fragment at once.
                playerController = new PlayerController(this);
                mediaActions = new SongActions(this);

                ActionBar actionBar = getSupportActionBar();
                actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                // Adding the first tab selects it, so Search is shown on start; the Library
                // fragment is only added when its tab is first chosen.
                actionBar.addTab(actionBar.newTab().setText("Search").setTabListener(new FragmentTab(new SearchFragment())));
                actionBar.addTab(actionBar.newTab().setText("Library").setTabListener(new FragmentTab(new LibraryFragment())));

                // Runs last, after the layout and tabs exist; AppUpdater may later post message 0
                // to dialogHandler.
                AppUpdater.checkForUpdate(this);
        }

        private void showUpdateDialog() {
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener; only the positive one opens
                                // updateUrl in a viewer.
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppUpdater.updateUrl)));
                                }
                                dialog.dismiss();
                                // forceExit must be non-null when a button is clicked; with "1"
                                // the app closes whichever button was pressed.
                                if (AppUpdater.forceExit.equals("1")) {
                                        exitApp();
                                }
                        }
                };
                new AlertDialog.Builder(this).setTitle(AppUpdater.updateTitle).setMessage(AppUpdater.updateText)
                        .setPositiveButton(AppUpdater.downloadButtonText, onClick)
                        .setNegativeButton(AppUpdater.closeButtonText, onClick).show();
        }

        @Override
        public void onBackPressed() {
                // Every branch of the exit dialog ends in exitApp.
                AppUpdater.showUpdateDialog();
        }

        /**
         * Releases the player before finish(); reached from the update dialog when forceExit is
         * "1" and, as onBackPressed notes, from the exit dialog.
         */
        public void exitApp() {
                playerController.releasePlayer();
                finish();
        }

        /**
         * Keeps one fragment instance per tab: detached when another tab is chosen, so its view is
         * made again each time the tab is shown.
         */
        private static final class FragmentTab implements ActionBar.TabListener {
                private final Fragment fragment;

                FragmentTab(Fragment fragment) {
                        this.fragment = fragment;
                }

                @Override
                public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                        // isAdded is true after an earlier selection added it; attach then
                        // rebuilds its view instead of adding a second copy into
                        // fragment_container.
                        if (fragment.isAdded()) {
                                ft.attach(fragment);
                        } else {
                                ft.add(R.id.fragment_container, fragment);
                        }
                }

                @Override
                public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
                        // detach destroys the view but keeps the instance, which is why switching
                        // tabs makes the library rebuild and rescan.
                        ft.detach(fragment);
                }

                /**
                 * Choosing the tab that is already shown does nothing.
                 */
                @Override
                public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
                }
        }
}
