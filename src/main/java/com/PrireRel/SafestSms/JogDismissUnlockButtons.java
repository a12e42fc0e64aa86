/*
 * Draws a rounded track with the dismiss label at its left end, the unlock label at its right end
 * and a knob at the centre shifted by mOffset. onTouchEvent keeps mTracking, mStartX and mOffset
 * up to date and calls invalidate so onDraw redraws the knob. The callbacks get touch down, each
 * move and touch up, then at most one of dismiss or unlock. Moves or ups without a tracked down
 * are refused.
 */
package com.PrireRel.SafestSms;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A track with a knob in its middle and a labelled end on each side: dragging the knob to the left
 * end dismisses, to the right end unlocks. Touching, moving and letting go are reported too.
 */
public class JogDismissUnlockButtons extends View
{
	/** The part of the half track the knob must travel for a swipe to count. */
	private static final float SWIPE_FRACTION = 0.75f;

	private JogButtonActionsInterface mCallbacks;
	private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mKnobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mTrack = new RectF();
	private final String mDismissLabel;
	private final String mUnlockLabel;
	private float mStartX;
	/**
	 * Knob shift from the centre in pixels, clamped to plus or minus half the width and reset to
	 * zero on release or cancel.
	 */
	private float mOffset;
	private boolean mTracking;

	public JogDismissUnlockButtons(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mDismissLabel = context.getString(R.string.jog_dismiss);
		mUnlockLabel = context.getString(R.string.jog_unlock);
		mTrackPaint.setColor(Color.DKGRAY);
		mKnobPaint.setColor(Color.WHITE);
		mLabelPaint.setColor(Color.WHITE);
		// Multiplying by scaledDensity makes 18 an sp size, so the labels follow the user's font
		// scale.
		mLabelPaint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	public void setButtonCallbacks(Context context, JogButtonActionsInterface callbacks)
	{
		mCallbacks = callbacks;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		float height = getHeight();
		// With height 90, radius is 30: the track spans y 15 to 75 and its ends are semicircles.
		float radius = height / 3;
		float centerY = height / 2;
		mTrack.set(0, centerY - radius, getWidth(), centerY + radius);
		canvas.drawRoundRect(mTrack, radius, radius, mTrackPaint);
		// Ascent is negative, so this puts the middle of the text box on centerY.
		float textY = centerY - (mLabelPaint.descent() + mLabelPaint.ascent()) / 2;
		mLabelPaint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(mDismissLabel, radius, textY, mLabelPaint);
		mLabelPaint.setTextAlign(Paint.Align.RIGHT);
		canvas.drawText(mUnlockLabel, getWidth() - radius, textY, mLabelPaint);
		canvas.drawCircle(getWidth() / 2f + mOffset, centerY, radius * 0.9f, mKnobPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		float half = getWidth() / 2f;
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			// Returning true here is what makes the view receive the gesture's later MOVE and UP
			// events.
			mTracking = true;
			mStartX = event.getX();
			mOffset = 0;
			if (mCallbacks != null)
				mCallbacks.onTouchDown(event.getX(), event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mTracking)
				return false;
			// Width 400, down at 180, finger at 450: 270 is clamped to 200.
			mOffset = Math.max(-half, Math.min(half, event.getX() - mStartX));
			invalidate();
			if (mCallbacks != null)
				mCallbacks.onMove();
			return true;
		case MotionEvent.ACTION_UP:
			if (!mTracking)
				return false;
			mTracking = false;
			// Travel uses the raw finger position, not the clamped offset: with width 400 the
			// threshold is 150, so -160 dismisses and 120 does nothing.
			float travel = event.getX() - mStartX;
			mOffset = 0;
			invalidate();
			if (mCallbacks != null)
			{
				mCallbacks.onTouchUp(event.getX(), event.getY());
				if (travel <= -half * SWIPE_FRACTION)
					mCallbacks.onJogSwipeDismiss();
				else if (travel >= half * SWIPE_FRACTION)
					mCallbacks.onJogSwipeUnlock();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			// A cancel resets the knob but reports nothing to the callbacks.
			mTracking = false;
			mOffset = 0;
			invalidate();
			return true;
		default:
			return super.onTouchEvent(event);
		}
	}
}
