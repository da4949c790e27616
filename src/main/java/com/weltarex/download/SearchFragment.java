/*
 * Shows a keyword field, a search button and a results list, and runs each search through
 * background tasks that report back through onSearchResults. performSearch checks the keyword and
 * the network, cancels the previous tasks and empties the shared track list. It then starts one or
 * two tasks depending on the stored country code, and shows a progress dialog. Each task's results
 * are filtered to tracks that have a stream and appended to the same list the adapter displays, so
 * the list grows as tasks finish. Tapping a row hands its track to a SongLoadTask.
 */
package com.weltarex.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.weltarex.download.search.CountryHelper;
import com.weltarex.download.search.JamendoSearchTask;
import com.weltarex.download.search.PleerSearchTask;
import com.weltarex.download.search.SearchListener;

import java.util.ArrayList;
import java.util.List;

public final class SearchFragment extends SherlockFragment implements
		SearchListener {

	/**
	 * Wraps the tracks list itself, so changing that list and then calling notifyDataSetChanged is
	 * how the screen gets updated.
	 */
	SongListAdapter2 adapter;
	Context context;
	EditText searchEditText;
	View rootView;
	List<Track> tracks;
	ListView resultsList;
	/**
	 * Static, so it holds only the dialog of the latest search; onSearchResults dismisses it.
	 */
	public static ProgressDialog progressDialog;
	/** The tasks of the latest search; a new search cancels them, so their results are dropped. */
	List<AsyncTask> searchTasks = new ArrayList<AsyncTask>();

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.rootView = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_search, container, false);

		this.context = getActivity();
		// The list is kept when the view is rebuilt, so a fragment that already searched keeps its
		// earlier results.
		if (this.tracks == null) {
			this.tracks = new ArrayList<Track>();
		}

		this.searchEditText = (EditText) rootView
				.findViewById(R.id.search_edit_text);
		if (searchEditText != null) {
			searchEditText.setHint("Enter keyword");
		}

		try {
			Button searchButton = (Button) rootView
					.findViewById(R.id.bt_search);

			searchEditText
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView textView,
								int actionId, KeyEvent event) {
							// Search on IME search/done or on an Enter key press
							if (actionId == EditorInfo.IME_ACTION_SEARCH
									|| actionId == EditorInfo.IME_ACTION_DONE
									|| event != null
									&& event.getAction() == KeyEvent.ACTION_DOWN
									&& event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
								performSearch();
								// Returning true consumes the action or key, so the field does no
								// default handling of it.
								return true;
							}

							return false;
						}
					});

			searchButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					performSearch();
				}
			});

			resultsList = (ListView) rootView
					.findViewById(R.id.lv_search_results);

			adapter = new SongListAdapter2(getActivity(), tracks);
			if (resultsList != null) {
				resultsList.setAdapter(adapter);
			}

			resultsList
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View v,
								int pos, long id) {
							// pos indexes the same list the adapter shows, so the tapped row and
							// the track match.
							Track track = tracks.get(pos);

							// The cast requires the host activity to be a MainActivity.
							SongLoadTask s = new SongLoadTask(
									(MainActivity) getActivity());
							s.execute(track);
						}
					});
		} catch (Exception e) {
			// Any failure while wiring the views is printed, and the partly set up view is still
			// returned.
			e.printStackTrace();
		}

		return this.rootView;
	}

	final void performSearch() {
		String keyword = searchEditText.getText().toString().trim();
		// The keyword is trimmed first, so a keyword of only spaces also counts as empty.
		if (keyword.equals("")) {

			Toast.makeText(
					getActivity(),
					getString(R.string.must_enter_keyword),
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		ConnectivityManager conMan = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the first call returns null, which counts as not connected.
		boolean connected = conMan.getActiveNetworkInfo() != null
				&& conMan.getActiveNetworkInfo().isConnectedOrConnecting();

		if (!connected) {

			Toast.makeText(
					getActivity(),
					getString(R.string.no_internet_connection),
					Toast.LENGTH_LONG)
					.show();
			return;
		}

		for (AsyncTask task : searchTasks) {
			task.cancel(true);
		}
		searchTasks.clear();
		// Cleared before the new tasks start, so results of the old search are not mixed into the
		// new one.
		this.tracks.clear();
		this.adapter.notifyDataSetChanged();

		final FragmentActivity activity = getActivity();
		String countryCode = CountryHelper.getCountryCode(activity);
		
		// Listed countries (and a not yet known country code) search Jamendo only
		if ("null,BR,Brazil,KR,South Korea,AR,Argentina,ES,Spain,NL,Netherlands,US,United States".indexOf(countryCode) >= 0){
			searchTasks.add(new JamendoSearchTask(activity, this, keyword).execute());
		} else {
			searchTasks.add(new JamendoSearchTask(activity, this, keyword).execute());
			searchTasks.add(new PleerSearchTask(activity, this, keyword).execute());			
		}
		
		// Dismissed by the first onSearchResults call, so with two tasks it closes when either one
		// returns.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getActivity().getResources().getText(R.string.searching) + " " + keyword);
		progressDialog.show();
	}

	@Override
	public final void onSearchResults(List<Track> results) {
		// Tracks without a stream are dropped; a null result list adds nothing but still refreshes
		// the list and closes the dialog.
		List<Track> temp = new ArrayList<Track>();

		if (results != null) {
			for (Track track : results) {

				if (track.getStream() != null) {
					temp.add(track);
				}
			}
		}

		this.tracks.addAll(temp);
		this.adapter.notifyDataSetChanged();
		
		try {
			// Any exception from dismiss is ignored, so it cannot undo the result handling above.
			progressDialog.dismiss();
		} catch (Exception e) {
		}
	}
}
