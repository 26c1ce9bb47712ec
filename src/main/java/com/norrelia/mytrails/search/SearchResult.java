/*
 * Holds one place found by a search: display name, coordinates, an optional bounding box, a sort
 * key and an optional display suffix. It sorts by sortOrder and travels between Android components
 * as a Parcelable, where the Parcel constructor must read fields in exactly the order
 * writeToParcel writes them.
 */
package com.norrelia.mytrails.search;

import android.os.Parcel;
import android.os.Parcelable;

public class SearchResult implements Comparable<SearchResult>, Parcelable {

	public String name;
	public String location;
	public double latitude;
	public double longitude;
	public float[] boundingBox = null;
	public int sortOrder;
	public String suffix = null;
	
	public SearchResult() {}
	
	public SearchResult(String name) {
		super();
		this.name = name;
	}

	
	@Override
	public int compareTo(SearchResult another) {
		// Ascending by sortOrder through subtraction, e.g. 2 against 5 compares as -3.
		return sortOrder - another.sortOrder;
	}


	public boolean hasBoundingBox() {
		return boundingBox != null;
	}


	public void setBoundingBox(float[] boundingBox) {
		this.boundingBox = boundingBox;
	}


	/**
	 * Display text is name, with suffix appended when one is set.
	 */
	@Override
	public String toString() {
		if (suffix == null) {
			return name;
		} else {
			return name + suffix;
		}
	}



	@Override
	public int describeContents() {
		return 0;
	}

	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(location);
		dest.writeDouble(latitude);
		dest.writeDouble(longitude);
		dest.writeFloatArray(boundingBox);
		dest.writeInt(sortOrder);
		dest.writeString(suffix);
	}
	
	public static final Parcelable.Creator<SearchResult> CREATOR
    	= new Parcelable.Creator<SearchResult>() {
        
		@Override
		public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }
        
        @Override
		public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };
    
    private SearchResult(Parcel in) {
    	name = in.readString();
    	location = in.readString();
    	latitude = in.readDouble();
    	longitude = in.readDouble();
    	// A null box is written as length -1, and readFloatArray throws when the stored length is
    	// not 4, so a missing or differently sized box comes back as null.
    	try {
	    	boundingBox = new float[4];
	    	in.readFloatArray(boundingBox);
    	} catch (Exception ex) {
    		boundingBox = null;
    	}
    	sortOrder = in.readInt();
    	suffix = in.readString();
    }
}
