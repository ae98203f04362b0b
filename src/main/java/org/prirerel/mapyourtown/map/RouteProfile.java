package org.prirerel.mapyourtown.map;

/**
 * Routing profile with the GraphHopper vehicle it uses.
 */
public enum RouteProfile {
	CAR("car"), BIKE("bike"), FOOT("foot");

	public final String vehicle;

	RouteProfile(String vehicle) {
		this.vehicle = vehicle;
	}
}
