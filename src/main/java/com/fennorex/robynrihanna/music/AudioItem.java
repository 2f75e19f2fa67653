package com.fennorex.robynrihanna.music;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist. Asset urls are file names relative to the playlist's audio folder.
 */
public class AudioItem implements Parcelable {
	// where a track comes from
	public enum Source {
		ASSET, REMOTE_FILE, LIVE_STREAM;

		public boolean isLive() {
			return this == LIVE_STREAM;
		}

		// maps the resource array types "asset", "file" and "live"; anything else is a remote file
		public static Source fromType(String type) {
			if ("asset".equalsIgnoreCase(type)) {
				return ASSET;
			} else if ("live".equalsIgnoreCase(type)) {
				return LIVE_STREAM;
			}
			return REMOTE_FILE;
		}
	}

	// fields
	public String url, title, description, album, artist, year;
	public Source source;

	/**
	 * Constructor
	 */
	public AudioItem(String url, String title, String description, Source source) {
		this.url = url;
		this.title = title;
		this.description = description;
		// Construction never leaves source null, but createFromParcel can still set it to null
		// afterwards.
		this.source = source != null ? source : Source.REMOTE_FILE;
	}

	// an item that matches no track
	public static AudioItem empty() {
		return new AudioItem("", "", "", Source.REMOTE_FILE);
	}

	public boolean isAsset() {
		return source == Source.ASSET;
	}

	public boolean isDownloadable() {
		return source == Source.REMOTE_FILE && hasUrl();
	}

	public boolean hasUrl() {
		return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
	}

	/**
	 * Trims the uri, lower-cases its scheme and host and drops a trailing '/', so that two
	 * spellings of one address compare equal; null gives "".
	 */
	public static String normalizeUri(String uri) {
		if (uri == null) {
			return "";
		}
		String s = uri.trim();
		int sep = s.indexOf("://");
		if (sep > 0) {
			int end = sep + 3;
			while (end < s.length() && "/?#".indexOf(s.charAt(end)) < 0) {
				end++;
			}
			s = s.substring(0, end).toLowerCase(Locale.US) + s.substring(end);
		}
		if (s.endsWith("/")) {
			s = s.substring(0, s.length() - 1);
		}
		return s;
	}

	// true when both are null, equal, or their urls match ignoring case after normalizing
	public static boolean sameItem(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			return a == b;
		}
		// The urls are compared ignoring case everywhere, including the path.
		return a.equals(b) || (a.url != null && b.url != null && normalizeUri(a.url).equalsIgnoreCase(normalizeUri(b.url)));
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem i = (AudioItem) o;
		return EqualsUtil.equal(url, i.url) && EqualsUtil.equal(title, i.title) && EqualsUtil.equal(description, i.description)
				&& EqualsUtil.equal(album, i.album) && EqualsUtil.equal(artist, i.artist) && EqualsUtil.equal(year, i.year) && source == i.source;
	}

	@Override
	public int hashCode() {
		return Objects.hash(url, title, description, album, artist, year, source);
	}

	// *****************************
	// Parcelable
	// *****************************

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
		out.writeString(title);
		out.writeString(description);
		out.writeString(album);
		out.writeString(artist);
		out.writeString(year);
		// CREATOR reads the fields back in exactly this order, so a new field goes in the same
		// place in both. The source travels by name, and an unknown name makes valueOf throw.
		out.writeString(source != null ? source.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// A null source is passed first and set afterwards, so a null from the parcel stays
			// null instead of becoming REMOTE_FILE.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			String source = in.readString();
			item.source = source != null ? Source.valueOf(source) : null;
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
