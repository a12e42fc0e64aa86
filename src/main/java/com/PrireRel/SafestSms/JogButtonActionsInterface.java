package com.PrireRel.SafestSms;

/** The callbacks of a JogDismissUnlockButtons view. */
public interface JogButtonActionsInterface
{
	/**
	 * Called on each drag step while the knob is being tracked.
	 */
	void onMove();

	void onJogSwipeDismiss();

	void onJogSwipeUnlock();

	void onTouchDown(float startx, float starty);

	void onTouchUp(float endx, float endy);
}
