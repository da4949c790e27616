/*
 * Callback through which the search tasks pass their tracks to the screen on the main thread.
 */
package com.weltarex.download.search;

import com.weltarex.download.Track;

import java.util.List;

public interface SearchListener {

    public void onSearchResults(List<Track> results);
    
}
