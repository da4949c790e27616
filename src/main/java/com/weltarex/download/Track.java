/*
 * Holds one search result: title, artist, stream address, a link, a length and some flags, filled
 * by the search tasks through the setters.
 */
package com.weltarex.download;

public final class Track {
	private String album;
	private String artist;
	private String stream;
	private String link;
	private int length;
	private String title;

	/**
	 * Set only through markReady, which PleerSearchTask calls.
	 */
	boolean ready = false;

	private boolean cached = false;
	private long cachedPosition = -1;

	public Track() {
		this.cachedPosition = -1;
		this.cached = false;
	}

	public void markReady() {
		this.ready = true;
	}


	public String getAlbum() {
		return album;
	}

	public String getArtist() {
		return artist;
	}

	/**
	 * A null stream makes SearchFragment drop the track from the shown results.
	 */
	public String getStream() {
		return stream;
	}

	public String getLink() {
		return link;
	}

	public String getTitle() {
		return title;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setStream(String stream) {
		this.stream = stream;
	}


	public void setLink(String link) {
		this.link = link;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
