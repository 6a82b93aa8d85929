package com.draderen.nickyjamdailyoffical;

import android.content.res.AssetManager;

import com.mpatric.mp3agic.BufferTools;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads the start of a track's data from the app's assets on a background thread: its first
 * 10 bytes and, when they open an ID3v2 tag, the rest of the tag. The listener hears on that
 * thread; an error is reported as onStatus(message, -1), then onResult(null).
 */
final class DataCallback implements Runnable {

	interface Listener {

		void onStatus(String detail, int state);

		void onResult(DataResult result);

	}

	private static final int HEADER_LENGTH = 10;

	private final AssetManager assets;
	private final String path;
	private final Listener listener;

	DataCallback(final AssetManager assets, final String path, final Listener listener) {
		this.assets = assets;
		this.path = path;
		this.listener = listener;
	}

	void start() {
		new Thread( this, "DataCallback" ).start();
	}

	@Override
	public final void run() {
		final byte[] data;
		try {
			data = read();
		} catch ( IOException e ) {
			listener.onStatus( e.toString(), -1 );
			listener.onResult( null );
			return;
		}
		listener.onResult( new DataResult( data ) );
	}

	private byte[] read() throws IOException {
		try ( DataInputStream in = new DataInputStream( assets.open( path ) ) ) {
			final byte[] header = new byte[HEADER_LENGTH];
			in.readFully( header );
			if ( header[0] != 'I' || header[1] != 'D' || header[2] != '3' ) {
				return header;
			}
			// The tag's size is synchsafe and leaves out the header and the footer (flag 0x10).
			int length = HEADER_LENGTH + BufferTools.unpackSynchsafeInteger( header[6], header[7], header[8], header[9] );
			if ( ( header[5] & 0x10 ) != 0 ) {
				length += HEADER_LENGTH;
			}
			final byte[] data = Arrays.copyOf( header, length );
			in.readFully( data, HEADER_LENGTH, length - HEADER_LENGTH );
			return data;
		}
	}

}
