/*
 * Wraps a native 3D landmark identified by an int id handed to MapProxyObject. Name, coordinate,
 * phone number, URL and place id are read through native methods. The type is always LANDMARK3D.
 */
package com.nokia.maps;

class Landmark3dObject extends MapProxyObject implements com.nokia.android.restricted.mapping.Landmark3dObject {
	/**
	 * Private, so no other class can construct one directly.
	 */
	private Landmark3dObject(int id) {
		super(id);
	}

	@Override
	public native GeoCoordinate getCoordinate();

	@Override
	public native String getName();

	@Override
	public com.nokia.android.mapping.MapProxyObjectType getType() {
		return com.nokia.android.mapping.MapProxyObjectType.LANDMARK3D;
	}

	public native String getPhoneNumber();

	public native String getUrl();

	public native String getPlaceId();
}
