package com.PrireRel.SafestSms.UserInterface;

import android.app.Activity;
import android.os.Bundle;

/** Picks the colours of my bubbles and of theirs (EditPreferencesActivity.ME_BUBBLE_COLOR, THEM_BUBBLE_COLOR). */
public class BubblePreferences extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		throw new UnsupportedOperationException("issue 7: show the two bubble colour pickers and store the chosen colours");
	}
}
