/*
 * Shows a Spanned text as if it were being typed, revealing one more character each tick through a
 * Handler. animateText stores the target, resets the position and schedules characterAdder after
 * mDelay; each run rebuilds the view's text and posts itself again until the whole target shows.
 * init cancels any pending tick and clears the view.
 */
package com.PrireRel.SafestSms.UserInterface;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

public class TypeWriterTextView extends TextView {
	private long mDelay = 500;
	private Context mContext;
	int mThemBubbleColor;
	int mMeBubbleColor;
	private int mIndex;
	private Spanned mText;

	public TypeWriterTextView(Context context) {
		super(context);
	}

	public TypeWriterTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private Handler mHandler = new Handler();

	/**
	 * Each tick shows the first mIndex characters of mText followed by what was shown past that
	 * position, so a new text overwrites the old one from the left. For example, target "abc" over
	 * "xyz" gives "ayz", then "abz", then "abc", and stops there. An exception ends the animation,
	 * since the catch posts nothing further.
	 */
	private Runnable characterAdder = new Runnable() {
		@Override
		public synchronized void run() {
			try {
				CharSequence oldText=getText();
				SpannableStringBuilder builder=new SpannableStringBuilder();
				CharSequence oldTextPart;
				// Old and new lengths can differ; the tail taken from the old text runs from
				// mIndex to mText's length, cut to the old text's own length when that is shorter.
				mText=SpannableString.valueOf(mText.subSequence(0, mText.length()));
				oldTextPart=SpannableString.valueOf(oldText);
				mIndex++;
				
				if (mIndex>=mText.length()) {
					 mIndex=mText.length();
				}
				oldTextPart=SpannableString.valueOf(oldTextPart.subSequence(Math.min(mIndex, oldTextPart.length()), Math.min(mText.length(), oldTextPart.length())));
				Spannable newSub=SpannableString.valueOf(mText.subSequence(0, Math.min(mIndex, mText.length())));
				Spannable oldSub=SpannableString.valueOf(oldTextPart);
				builder.append(newSub);
				if (newSub.length()<=mText.length()) {
					builder.append(oldSub);
				}
				setText(builder);
				// Stops once mIndex reaches mText's length, that is once all of mText is shown.
				if (mIndex>=SpannableString.valueOf(mText.subSequence(0, mText.length())).length()) {
					mHandler.removeCallbacks(characterAdder);
				}else{
					mHandler.postDelayed(characterAdder, mDelay);	
				}
			} catch (Exception e) {
			}
		}
	};

	public void convertWord() {
		
	}
	
	public void init() {
		mHandler.removeCallbacks(characterAdder);
		setText("");
	}

	public void animateText(Spanned text) {
		mText = text;
		mIndex = 0;
		mHandler.removeCallbacks(characterAdder);
		mHandler.postDelayed(characterAdder, mDelay);
	}

	/**
	 * Applies from the next post on; a tick that is already scheduled keeps its old delay.
	 */
	public void setCharacterDelay(long millis) {
		mDelay = millis;
	}

}
