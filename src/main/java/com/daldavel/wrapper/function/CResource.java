package com.daldavel.wrapper.function;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Access to the game's resources in the APK's assets.
 */
public class CResource {

	/** Opens an asset stored uncompressed, e.g. a sound for media.CMediaPlayer. */
	public static AssetFileDescriptor assetOpenFd(String path) throws IOException {
		// openFd works only for uncompressed assets and throws IOException otherwise. The caller
		// closes the descriptor.
		return CFunction.getActivity().getAssets().openFd(path);
	}
}
