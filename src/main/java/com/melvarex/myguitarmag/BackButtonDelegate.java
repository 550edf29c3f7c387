package com.melvarex.myguitarmag;

/**
 * Implementers decide per press whether they consume the back event.
 */
public interface BackButtonDelegate {

	/**
	 * Fragments should overwrite this method to handle back button 
	 * pressed events if required.
	 * 
	 * @return true if the current fragment handles event.
	 */
	public boolean onBackButtonPressedEventHandled();
}
