package com.belvaren.ui.fragment;

/**
 * Implements an interface in order for this particular content to be refreshed
 *
 */
public interface Refreshable {
	/**
	 * Takes no arguments, so the implementer decides what a refresh covers.
	 */
	public void refresh();
}
