/*
 * Base of the background lookups behind the track info dialog. Its static readTags turns the tags
 * of a retriever's source into an AudioItem of a given uri and type.
 */
package com.mivorio.dev516441.app867202;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A lookup of a track's details for the track info dialog, run off the main thread. Asset and
 * remote tracks give an AudioItem with the tags read from the file; live streams their status.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Gets the tags read, or null when they could not be read.
	 */
	public interface Callback {
		void onDone(AudioItem result);
	}

	/**
	 * The tags of the source the retriever was given, as an item of the uri and type.
	 */
	static AudioItem readTags(MediaMetadataRetriever retriever, String uri, AudioItem.Type type) {
		// The retriever must already have its data source set; each tag the source lacks comes
		// back null from extractMetadata.
		AudioItem item = new AudioItem(uri, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), "", type);
		item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		return item;
	}
}
