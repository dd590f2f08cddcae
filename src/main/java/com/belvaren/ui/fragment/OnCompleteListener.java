package com.belvaren.ui.fragment;

/**
 * Implement an interface in order for a listener to handle the OnComplete event
 *
 */
public interface OnCompleteListener {
	/**
	 * Carries no result. The implementer only learns that the work has finished.
	 */
	public void onComplete();
}
