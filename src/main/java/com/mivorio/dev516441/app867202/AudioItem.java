/*
 * Describes one playable track and passes it between components as a Parcelable. Identity goes by
 * uri, type and title only, so items that differ in description or tags still match.
 */
package com.mivorio.dev516441.app867202;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset of the station's folder, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of track; a station's track_types array names one per track.
	 */
	public enum Type {
		ASSET, STREAM, LIVE_STREAM;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}
	}

	/**
	 * Every caller of empty() shares this one item, so its public fields must not be changed.
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", Type.STREAM);

	public String title;
	public String description;
	public String uri;
	public Type type;
	public String artist;
	public String album;
	public String year;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The shared item that stands for no track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True when both are null, or both are the same track.
	 */
	public static boolean areSame(AudioItem a, AudioItem b) {
		// Null equals only null; otherwise matches decides, and it treats a null argument as
		// different.
		return a == null ? b == null : a.matches(b);
	}

	/**
	 * Same uri, type and title.
	 */
	public boolean matches(AudioItem other) {
		return other != null && TextUtils.equals(uri, other.uri) && type == other.type
				&& TextUtils.equals(title, other.title);
	}

	public boolean hasUri() {
		return uri != null && uri.length() > 0;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/**
	 * A remote file over HTTP, which can be downloaded to the cache; live streams and assets
	 * can't.
	 */
	public boolean isDownloadable() {
		// The http prefix also covers https; a null or empty uri is never downloadable.
		return type == Type.STREAM && hasUri() && uri.startsWith("http");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order must match the read order in createFromParcel. The type goes as its
		// constant name.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// Java evaluates the arguments left to right, so the first three strings come back as
			// uri, title and description, in the order written. valueOf throws if the name is not
			// a Type constant.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
					Type.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
