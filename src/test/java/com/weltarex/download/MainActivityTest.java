/*
 * Checks what a fresh start shows, then that switching tabs swaps one fragment's views for the
 * other's.
 */
package com.weltarex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.weltarex.download.update.AppUpdater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

        @Test
        public void startShowsSearchTabHidesBarAndLoadsConfig() throws Exception {
                MainActivity activity = AppHost.start(AppHost.STUB_DATA);

                ActionBar bar = activity.getSupportActionBar();
                assertEquals(ActionBar.NAVIGATION_MODE_TABS, bar.getNavigationMode());
                assertEquals(2, bar.getTabCount());
                assertEquals("Search", bar.getTabAt(0).getText());
                assertEquals("Library", bar.getTabAt(1).getText());
                assertEquals(0, bar.getSelectedNavigationIndex());
                assertNotNull(activity.findViewById(R.id.search_edit_text));
                assertEquals(View.GONE, activity.findViewById(R.id.LinearLayout_LoadSong).getVisibility());
                // Set by AppUpdater from the stub config, so the idle in start() must have
                // delivered the config task.
                assertEquals("Update available", AppUpdater.updateTitle);

                bar.selectTab(bar.getTabAt(1));
                AppHost.idle();
                assertNotNull(activity.findViewById(R.id.lv_list_song_lib));
                // Null because FragmentTab detached the search fragment, which removed its views.
                assertNull(activity.findViewById(R.id.search_edit_text));
        }
}
