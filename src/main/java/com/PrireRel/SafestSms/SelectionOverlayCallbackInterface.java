/*
 * Callbacks for SelectionOverlay's cancel, confirmed-delete and select-all actions.
 */
package com.PrireRel.SafestSms;

public interface SelectionOverlayCallbackInterface {
	
	public void cancelSelectionResult();
	public void affirmativeSelectionResult();
	public void selectAll(boolean showCheck);
}
