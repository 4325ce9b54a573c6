// Stand-in for the Baidu location SDK's BDLocation: one location fix. City and address are only
// filled in when the client's option asked for the address.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final float radius;
	private final String city;
	private final Address address;

	BDLocation(double latitude, double longitude, float radius, String city, Address address) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.radius = radius;
		this.city = city;
		this.address = address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/** Accuracy in metres. */
	public float getRadius() {
		return radius;
	}

	public String getCity() {
		return city;
	}

	public Address getAddress() {
		return address;
	}
}
