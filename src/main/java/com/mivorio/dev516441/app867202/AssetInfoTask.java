/*
 * Reads the tags of one asset track and hands the result to a callback, with null on any failure.
 * The task owns the descriptor and closes it when done.
 */
package com.mivorio.dev516441.app867202;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads an asset track's own tags through its AssetFileDescriptor.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, AudioItem> {

	private final Callback callback;

	public AssetInfoTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected AudioItem doInBackground(AssetFileDescriptor... descriptors) {
		// Only the first descriptor is read. The offset and length pick the asset's bytes out of
		// the shared file.
		AssetFileDescriptor afd = descriptors[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return readTags(retriever, "", AudioItem.Type.ASSET);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException | RuntimeException e) {
				// Nothing is left to read from it.
			}
		}
	}

	@Override
	protected void onPostExecute(AudioItem result) {
		callback.onDone(result);
	}
}
