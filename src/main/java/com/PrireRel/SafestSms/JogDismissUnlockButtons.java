package com.PrireRel.SafestSms;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A view whose swipe one way dismisses and the other way unlocks, calling JogButtonActionsInterface. */
public class JogDismissUnlockButtons extends View
{
	public JogDismissUnlockButtons(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		throw new UnsupportedOperationException("issue 5: draw the dismiss and unlock jog control and follow the finger");
	}

	public void setButtonCallbacks(Context context, JogButtonActionsInterface callbacks)
	{
		throw new UnsupportedOperationException("issue 5: call these callbacks on touch, move and the dismiss or unlock swipe");
	}
}
