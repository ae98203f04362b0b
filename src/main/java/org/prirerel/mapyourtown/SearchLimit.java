package org.prirerel.mapyourtown;

/**
 * How an address search picks its rows: the first ones, by first letter, all matches, or a saved id.
 */
public enum SearchLimit {
	First50, ByOneLetter, All, Saved
}
