package com.samsung.dockingaudio2.phone.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamHelper {

	/**
	 * Closes the stream if there is one; a failure to close is only logged.
	 */
	public static void close(Closeable stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			Log.e("close failed", e);
		}
	}
}
