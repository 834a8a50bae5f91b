/*
 * Holds a search hit and can be passed between Android components as a `Parcelable`.
 * `writeToParcel` writes the eight fields in a fixed order, and the private `Parcel` constructor
 * reads them back in that same order through `CREATOR`.
 */
package com.dranobex.android.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A place found by a search.
 */
public class SearchResult implements Parcelable
{
	private int id;
	private String name;
	private String description;
	private String url;
	private double latitude;
	private double longitude;
	private String staticMapUrl;
	/**
	 * Kept as a number, written and read as a long.
	 */
	private long phone;

	/**
	 * Used by callers that fill the result through the setters.
	 */
	public SearchResult()
	{
	}

	/**
	 * Must read in exactly the order `writeToParcel` writes: int, three strings, two doubles, a
	 * string, a long. Any reordering shifts every later field.
	 */
	private SearchResult(Parcel in)
	{
		id = in.readInt();
		name = in.readString();
		description = in.readString();
		url = in.readString();
		latitude = in.readDouble();
		longitude = in.readDouble();
		staticMapUrl = in.readString();
		phone = in.readLong();
	}

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getUrl() { return url; }
	public void setUrl(String url) { this.url = url; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getStaticMapUrl() { return staticMapUrl; }
	public void setStaticMapUrl(String staticMapUrl) { this.staticMapUrl = staticMapUrl; }
	public long getPhone() { return phone; }
	public void setPhone(long phone) { this.phone = phone; }

	@Override
	public int describeContents()
	{
		// No file descriptors are written, so no flags are returned.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Adding a field means adding it here and in the `Parcel` constructor at the same
		// position.
		out.writeInt(id);
		out.writeString(name);
		out.writeString(description);
		out.writeString(url);
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeString(staticMapUrl);
		out.writeLong(phone);
	}

	/**
	 * The Parcelable contract looks up this static field to rebuild results and arrays of them.
	 */
	public static final Parcelable.Creator<SearchResult> CREATOR = new Parcelable.Creator<SearchResult>()
	{
		public SearchResult createFromParcel(Parcel in)
		{
			return new SearchResult(in);
		}

		public SearchResult[] newArray(int size)
		{
			return new SearchResult[size];
		}
	};
}
