package com.draderen.nickyjamdailyoffical;

/**
 * The start of a track's data, as a DataCallback read it.
 */
final class DataResult {

	final byte[] data;

	DataResult(final byte[] data) {
		this.data = data;
	}

}
