package org.prirerel.mapyourtown;

/**
 * The address level an address search looks for.
 */
public enum SearchType {
	City, Street, House
}
