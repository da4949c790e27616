/*
 * Drives the search screen of MainActivity under Robolectric against the stub data. Each test sets
 * or clears countryCode in the "config_data" preferences, types a keyword, and searches by button
 * or by IME action. It then waits with AppHost.idle and reads the rows back from the list adapter.
 * The tests check three things: the stored country decides whether one service or both are asked,
 * a blank keyword or a missing network only raises a toast, and the first search stores the
 * country looked up for this address.
 */
package com.weltarex.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
        @Rule
        public TemporaryFolder temp = new TemporaryFolder();
        private MainActivity activity;

        @Before
        public void start() throws Exception {
                // Each test gets a freshly started activity on the stub data folder, so no results
                // or dialogs carry over between tests.
                activity = AppHost.start(AppHost.STUB_DATA);
        }

        private SharedPreferences config() {
                return activity.getSharedPreferences("config_data", Context.MODE_PRIVATE);
        }

        /** Types the keyword, presses the button and gives the listed rows as "title / artist". */
        private List<String> search(String keyword) {
                ((EditText) activity.findViewById(R.id.search_edit_text)).setText(keyword);
                activity.findViewById(R.id.bt_search).performClick();
                // The rows are read only after idling, so results delivered later on the main
                // looper are in the list.
                AppHost.idle();
                return rows();
        }

        private List<String> rows() {
                ListView list = (ListView) activity.findViewById(R.id.lv_search_results);
                ListAdapter adapter = list.getAdapter();
                List<String> rows = new ArrayList<>();
                for (int i = 0; i < adapter.getCount(); i++) {
                        // Passing null as convertView makes the adapter build a new row for each
                        // position, so the text comes from the adapter's data and not from
                        // whatever the ListView has laid out.
                        View row = adapter.getView(i, null, list);
                        rows.add(((TextView) row.findViewById(R.id.tv_song_item_title)).getText() + " / "
                                + ((TextView) row.findViewById(R.id.tv_song_item_subtitle)).getText());
                }
                return rows;
        }

        @Test
        public void listedCountrySearchesJamendoAloneOtherCountriesBoth() {
                // "After the Rain" has no stream and is dropped.
                List<String> jamendo = List.of("Summer Rain / Lena Falk", "Rain on the Roof / The Paper Boats",
                        "Late Train / Cold Harbour");
                config().edit().putString("countryCode", "US").commit();
                assertEquals(jamendo, search("rain"));

                config().edit().putString("countryCode", "DE").commit();
                // The upper-case keyword finds the same rows as "rain", so matching ignores case.
                List<String> both = search("RAIN");
                assertEquals(6, both.size());
                assertTrue(both.containsAll(jamendo));
                // The two halves are equal because both services answer from the same stub
                // catalog, so DE gives each Jamendo row twice: 3 + 3 = 6.
                assertEquals(both.subList(0, 3), both.subList(3, 6));

                // A second search drops the first one's results that have not yet arrived.
                config().edit().putString("countryCode", "US").commit();
                ((EditText) activity.findViewById(R.id.search_edit_text)).setText("rain");
                // No idle here, so this search is still pending when the "night" search starts;
                // the "night" search must return only its own row.
                activity.findViewById(R.id.bt_search).performClick();
                assertEquals(List.of("Night Drive / Cold Harbour"), search("night"));
                // The keyword reaches the service whole.
                assertEquals(List.of("100% Summer / Nora Lane"), search("100%"));

                // The IME search action searches too; pleer gives at most 20 of its 24 matches.
                config().edit().putString("countryCode", "US").commit();
                // Under US this counts only the Jamendo matches for "a". The edit box still holds
                // "a", so the IME action below searches the same keyword with both services.
                int jamendoMatches = search("a").size();
                config().edit().putString("countryCode", "DE").commit();
                ((EditText) activity.findViewById(R.id.search_edit_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
                AppHost.idle();
                assertEquals(jamendoMatches + 20, rows().size());
        }

        @Test
        public void emptyKeywordOrNoNetworkOnlyToasts() {
                config().edit().putString("countryCode", "US").commit();
                search("rain");
                // Nothing is searched: the last results stay.
                assertEquals(3, search("   ").size());
                assertEquals(activity.getString(R.string.must_enter_keyword), ShadowToast.getTextOfLatestToast());

                ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
                shadowOf(network).setActiveNetworkInfo(null);
                // The count stays 3 from the "rain" search, which shows that no request replaced
                // the list.
                assertEquals(3, search("night").size());
                assertEquals(activity.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        }

        @Test
        public void firstSearchStoresTheCountryOfThisAddress() throws Exception {
                // No country is stored yet, so this first search lists only the 3 Jamendo rows. It
                // stores the code that the lookup gives for this address, and the next search then
                // lists 6.
                assertEquals(3, search("rain").size());
                assertEquals("DE", config().getString("countryCode", null));
                assertEquals(6, search("rain").size());

                config().edit().clear().commit();
                File unknown = temp.newFolder();
                new File(unknown, "countries.tsv").createNewFile();
                // The lookup table of the new folder is empty, so the lookup fails and no country
                // code may be written.
                StubServer.start(unknown);
                search("rain");
                assertFalse(config().contains("countryCode"));
        }
}
