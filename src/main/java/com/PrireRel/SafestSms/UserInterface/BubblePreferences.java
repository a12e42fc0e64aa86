package com.PrireRel.SafestSms.UserInterface;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.PrireRel.SafestSms.R;
import com.PrireRel.SafestSms.sbTelephony.PersistentSharedPreferences;

/** Picks the colours of my bubbles and of theirs (EditPreferencesActivity.ME_BUBBLE_COLOR, THEM_BUBBLE_COLOR). */
public class BubblePreferences extends Activity
{
	/**
	 * The colours offered after each side's default. None is pure white: the adapter reads -1
	 * (0xFFFFFFFF) as "unset".
	 */
	static final int[] COLORS = { 0xFFFFF9C4, 0xFFFFCDD2, 0xFFE1BEE7, 0xFFB2EBF2, 0xFFFFE0B2, 0xFFCFD8DC };

	/**
	 * Both rows read their stored choices once, here; a colour chosen in another screen shows only
	 * after the activity is created again.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bubble_preferences);

		addSwatches(EditPreferencesActivity.ME_BUBBLE_COLOR, R.color.default_me_bubble_color,
				(LinearLayout) findViewById(R.id.bubble_me_colors), (TextView) findViewById(R.id.bubble_me_preview));
		addSwatches(EditPreferencesActivity.THEM_BUBBLE_COLOR, R.color.default_them_bubble_color,
				(LinearLayout) findViewById(R.id.bubble_them_colors), (TextView) findViewById(R.id.bubble_them_preview));
	}

	/**
	 * Fills a row with the side's default colour and COLORS; a tap stores the colour under key
	 * and tints the preview bubble the way SmsListCursorAdapter tints the conversation's bubbles.
	 * The chosen swatch is drawn opaque, the others faded.
	 */
	private void addSwatches(final String key, int defaultColorRes, final LinearLayout row, final TextView preview)
	{
		int defaultColor = getResources().getColor(defaultColorRes);
		int stored = PersistentSharedPreferences.getInstance(this).getInt(key);
		// A stored -1 counts as no choice, so the side's default is shown as chosen.
		final int current = (stored == -1) ? defaultColor : stored;

		// 40 dp in pixels. For example, density 2.0 gives 80 px squares with a 16 px gap after
		// each.
		int size = (int) (40 * getResources().getDisplayMetrics().density);
		// Starting at -1 puts the side's default first, ahead of COLORS.
		for (int i = -1; i < COLORS.length; i++)
		{
			final int color = (i == -1) ? defaultColor : COLORS[i];
			View swatch = new View(this);
			swatch.setBackgroundColor(color);
			// The content description is what showChoice matches against, e.g. 0xFFFFF9C4 gives
			// "#FFFFF9C4".
			swatch.setContentDescription(String.format("#%08X", color));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			params.rightMargin = size / 5;
			row.addView(swatch, params);

			swatch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					PersistentSharedPreferences.getInstance(BubblePreferences.this).putInt(key, color);
					showChoice(row, preview, color);
				}
			});
		}
		// This must follow the loop, because showChoice fades or marks only the swatches already
		// in the row.
		showChoice(row, preview, current);
	}

	private static void showChoice(LinearLayout row, TextView preview, int color)
	{
		// mutate() keeps the tint off other views whose background shares the same drawable state.
		preview.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		preview.invalidate();
		for (int i = 0; i < row.getChildCount(); i++)
		{
			View swatch = row.getChildAt(i);
			// This uses the same format as the description. A default equal to a COLORS entry
			// marks both swatches; a stored colour no longer offered leaves all of them faded.
			swatch.setAlpha(String.format("#%08X", color).equals(swatch.getContentDescription()) ? 1f : 0.5f);
		}
	}
}
