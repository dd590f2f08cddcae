/*
 * Describes a weather query by type and id, located either by a zone name or by a
 * latitude/longitude pair, and stores it in a Bundle. Save always writes type, id and both
 * coordinates, but writes the zone only when it is non-null.
 */
package com.belvaren.cm.command.message;

import android.os.Bundle;

public class WeatherRequest {
	private long id;
	private int type;
	private String zone;
	private double latitude;
	private double longitude;
	
	/**
	 * Type and id keep their default of 0.
	 */
	public WeatherRequest() {
		zone = null;
		latitude = 0.0;
		longitude = 0.0;
	}
	
	public WeatherRequest(int inType, long inId, String inZone, double inLatitude, double inLongitude) {
		type = inType;
		zone = inZone;
		latitude = inLatitude;
		longitude = inLongitude;
		id = inId;
	}
	
	public void setType(int inType) {
		type = inType;
	}
	
	public int getType() {
		return type;
	}
	
	public void setId(long inId) {
		id = inId;
	}
	
	public long getId() {
		return id;
	}
	
	public void setZone(String z) {
		zone = z;
	}
	
	public String getZone() {
		return zone;
	}

	public void setLocation(double lat, double lon) {
		latitude = lat;
		longitude = lon;
		// Choosing coordinates drops the zone. setZone, by contrast, leaves earlier coordinates in
		// place, so both can be saved together.
		zone = null;
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void saveToBundle(Bundle outData) {
		if (outData != null) {
			outData.putInt("key_weather_type", type);
			outData.putLong("key_weather_id", id);
			if (zone != null) {
				outData.putString("key_weather_zone", zone);
			}
			outData.putDouble("key_weather_lat", latitude);
			outData.putDouble("key_weather_lon", longitude);
		}
	}

	public void restoreFromBundle(final Bundle inData) {
		if (inData != null) {
			// A missing type or id key reads back as 0, and missing coordinates fall back to 0.0.
			type = inData.getInt("key_weather_type");
			id = inData.getLong("key_weather_id");
			zone = inData.getString("key_weather_zone", null);
			latitude = inData.getDouble("key_weather_lat", 0.0);
			longitude = inData.getDouble("key_weather_lon", 0.0);
		}
	}
}
