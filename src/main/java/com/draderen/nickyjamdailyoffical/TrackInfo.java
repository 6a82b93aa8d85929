package com.draderen.nickyjamdailyoffical;

/**
 * A track's details as its ID3v2 tag gives them; the label is the tag's publisher.
 */
final class TrackInfo {

	final String artist;
	final String album;
	final String year;
	final String genre;
	final String label;

	TrackInfo(final String artist, final String album, final String year, final String genre, final String label) {
		this.artist = artist;
		this.album = album;
		this.year = year;
		this.genre = genre;
		this.label = label;
	}

}
