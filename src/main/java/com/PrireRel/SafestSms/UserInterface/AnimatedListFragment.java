package com.PrireRel.SafestSms.UserInterface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockListFragment;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.TypeEvaluator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List fragment that animates existing rows down and the new row in when an item is added, drawing
 * rows that left the screen from stored bitmaps.
 */
public class AnimatedListFragment extends SherlockListFragment 
{
	/**
	* Tension value for the {@link android.view.animation.OvershootInterpolator}.
	*/
	private final static int OVERSHOOT_INTERPOLATOR_TENSION = 5;
	
	/**
	* Duration of animations, in milliseconds, for the addition of new rows.
	*/
	private static final int NEW_ROW_DURATION = 500;
	
	/**
	 * Set in onActivityCreated; the pre-draw listener removes itself from this observer after its
	 * first run.
	 */
	ViewTreeObserver mObserver;
	ListView mListView;
	
	/**
	* A list of the {@link BitmapDrawable} cells.
	* This will be used to store the cell Bitmaps while they animate.
	*/
	private List<BitmapDrawable> mCellBitmapDrawables;
	
	/**
	* The top-level layout containing the {@link #mListView}. The animated
	* image view is added to it atop the {@link ListView}.
	*/
	RelativeLayout mLayout;
	
	/**
	* The listener used to notify when a row addition animation has
	* started and ended.
	*/
	private OnRowAdditionAnimationListener mRowAdditionAnimationListener;
	
	/**
	* The {@link OvershootInterpolator} so we don't need to keep creating
	* one during animations.
	*/
	private OvershootInterpolator mOvershootInterpolator;
	
	/**
	* The reference used by {@link #mObserver} as its {@link
	* OnPreDrawListener}. It removes itself on the first pre-draw.
	*/
	ViewTreeObserver.OnPreDrawListener mListViewPredrawListener = new ViewTreeObserver.OnPreDrawListener() 
	{
		@Override
		public boolean onPreDraw() 
		{
			// Remove this {@link OnPreDrawListener} if possible.
			if (mObserver.isAlive()) 
			{
				// Removing first makes the animation run on one frame only; without it every later
				// draw would rebuild and restart the animations.
				mObserver.removeOnPreDrawListener(this);
	        }
	
		// Prepare all the {@link ObjectAnimator}s we will need,
		// one for each view in the entire list.
		ArrayList<Animator> animations = new ArrayList<Animator>();
		
		// By looking at index = 0 we are looking at
		// the row that is appearing and nothing else.
		// Note that this works because the list will grow
		// downwards; if it grew upwards, we would need a
		// more stringent check.
		View newCell = mListView.getChildAt(0);
		
		final ImageView copyImgView = new ImageView(getActivity());
		// Used for the {@link Animator}s involving the new row.
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		boolean shouldAnimateInNewRow = shouldAnimateInNewRow();
		boolean shouldAnimateInImage = shouldAnimateInNewImage();
		
		// The image view is only added when the list shows its final position and the first row
		// starts at the top.
		if (shouldAnimateInNewRow && shouldAnimateInImage) 
		{
			// To use mRow's exact location on-screen, we need to
			// check its statistics and the location of the RLayout
			Point point = getLocationOnScreen(newCell);
			Point relLyPoint = getLocationOnScreen(mLayout);
			float startY = point.y - relLyPoint.y;
			copyImgView.setScaleType(ImageView.ScaleType.CENTER);
			ObjectAnimator imgAnimTrans = 
				ObjectAnimator.ofFloat(copyImgView, "translationY", startY);
			
			PropertyValuesHolder imgStartScaleY = PropertyValuesHolder.ofFloat("scaleY", 0f, 1f);
			PropertyValuesHolder imgStartScaleX = PropertyValuesHolder.ofFloat("scaleX", 0f, 1f);
					
			ObjectAnimator imgStartScale = 
				ObjectAnimator.ofPropertyValuesHolder(copyImgView, imgStartScaleX, imgStartScaleY);
			
			imgStartScale.setInterpolator(mOvershootInterpolator);
			animations.add(imgAnimTrans);
			animations.add(imgStartScale);
			RelativeLayout.LayoutParams lyPrm = 
				new RelativeLayout.LayoutParams(48, 48);
			mLayout.addView(copyImgView, lyPrm);
		}
		
		for (int i = 0; i < mListView.getChildCount(); ++i) 
		{
			View child = mListView.getChildAt(i);
			int position = firstVisiblePosition + i;
			long itemId = mListView.getAdapter().getItemId(position);
			
			Rect startRect = listViewItemBounds.get(itemId);
			int top = child.getTop();
			ObjectAnimator anim;
			
			if (startRect != null)
			{
				int startTop = startRect.top;
				int delta = startTop - top;
				
				anim = ObjectAnimator.ofFloat(child, "translationY", delta, 0);
				animations.add(anim);
			}
			else
			{
				// Animate new views along with the others. The catch is that they did not
				// exist in the start state, so we must calculate their starting position
				// from their own height.
				int childHeight = child.getHeight() + mListView.getDividerHeight();
				
				// Only the first visible row starts above its final spot; other new rows start one
				// row height plus divider below.
				if (i <= 0) 
				{
					childHeight = -childHeight;
	            }
				
				// Works out to childHeight, since top cancels; e.g. a 60px row with a 0 divider
				// starts 60px offset.
				int delta = top + childHeight - top;
				anim = ObjectAnimator.ofFloat(child, "translationY", delta, 0);
				animations.add(anim);
			}
			// Removing handled ids leaves only rows no longer on screen for the bitmap loop below.
			listViewItemBounds.remove(itemId);
			listViewItemDrawables.remove(itemId);
		}
		
		// Animate the remaining rows using their stored bitmaps.
		for (Long itemId : new ArrayList<Long>(listViewItemBounds.keySet())) 
		{
			BitmapDrawable viewBitmap = listViewItemDrawables.get(itemId);
			Rect startBounds = listViewItemBounds.get(itemId);
			// Raises a NullPointerException if an id has bounds but no stored drawable; both maps
			// must be filled together.
			viewBitmap.setBounds(startBounds);
			
			int childHeight = 
				startBounds.bottom - startBounds.top + mListView.getDividerHeight();
			Rect newBounds = new Rect(startBounds);
			newBounds.offset(0, childHeight);
			
			ObjectAnimator anim = 
				ObjectAnimator.ofObject(viewBitmap, "bounds", sBoundsEvaluator, startBounds, newBounds);
			anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() 
			{
				private Rect mLastBound = null;
				private Rect mCurrentBound = new Rect();
					
				@Override
				public void onAnimationUpdate(ValueAnimator valueAnimator) 
				{
					Rect bound = (Rect) valueAnimator.getAnimatedValue();
					mCurrentBound.set(bound);
					// Invalidating the union of the last and current bounds erases the trail left
					// by the previous frame.
					if (mLastBound != null) mCurrentBound.union(mLastBound);
					mLastBound = bound;
					mListView.invalidate(mCurrentBound);
				}
			});
			
			listViewItemBounds.remove(itemId);
			listViewItemDrawables.remove(itemId);
			mCellBitmapDrawables.add(viewBitmap);
			animations.add(anim);
		}
		
		// Touches are blocked during the animation and enabled again in onAnimationEnd.
		mListView.setEnabled(false);
		
		// Set a listener to clean up the mCellBitmapDrawables.
		mRowAdditionAnimationListener.onRowAdditionAnimationStart();
		AnimatorSet set = new AnimatorSet();
		set.setDuration(NEW_ROW_DURATION);
		set.playTogether(animations);
		
		set.addListener(new AnimatorListenerAdapter() 
		{
			@Override
			public void onAnimationEnd(Animator animation) 
			{
				/*
				* No need to draw the cell bitmaps anymore
				* ensure we remove or rows will contain same image
				*/
				mCellBitmapDrawables.clear();
				mLayout.removeView(copyImgView);
				mRowAdditionAnimationListener.onRowAdditionAnimationEnd();
				mListView.setEnabled(true);
				mListView.invalidate();
	        }
		});
		
		set.start();
		// Clear data.
		listViewItemBounds.clear();
		listViewItemDrawables.clear();
		return true;
		}
	};
	
	static final TypeEvaluator<Rect> sBoundsEvaluator = new TypeEvaluator<Rect>() 
	{
		public Rect evaluate(float fraction, Rect startValue, Rect endValue) 
		{
			return new Rect(interpolate(startValue.left, endValue.left, fraction),
							interpolate(startValue.top, endValue.top, fraction),
							interpolate(startValue.right, endValue.right, fraction),
							interpolate(startValue.bottom, endValue.bottom, fraction));
		}
	
		public int interpolate(int start, int end, float fraction) 
		{
			// Linear step truncated toward zero; e.g. 10 to 20 at fraction 0.55 gives 15.
			return (int)(start + fraction * (end - start));
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
	    // Register the pre-draw listener before init so the first layout pass is caught; init
	    // needs mListView set.
	    mListView = getListView();
	    mObserver = mListView.getViewTreeObserver();
	    mObserver.addOnPreDrawListener(mListViewPredrawListener);
	    init(getActivity());
	}
	
	final HashMap<Long, Rect> listViewItemBounds = new HashMap<Long, Rect>();
	final HashMap<Long, BitmapDrawable> listViewItemDrawables = new HashMap<Long, BitmapDrawable>();
	
	public void init(Context context) 
	{	
	    mListView.setDivider(null);
	
		// Animation initializations.
	mCellBitmapDrawables = new ArrayList<BitmapDrawable>();
	mOvershootInterpolator = new OvershootInterpolator(OVERSHOOT_INTERPOLATOR_TENSION);
	}
	
	public boolean shouldAnimateInNewRow() 
	{
		int lastVisibleIndex = mListView.getLastVisiblePosition();
		// Last visible position is zero-based, so the last row shows when it equals getCount - 1;
		// an empty list (-1) has no row to animate in.
		return lastVisibleIndex >= 0 && lastVisibleIndex == mListView.getCount() - 1;
	}
	
	public boolean shouldAnimateInNewImage() 
	{
		// An empty list always lets the image animate in.
		if (mListView.getChildCount() == 0) return true;
		
		boolean isNewRow = shouldAnimateInNewRow();
		View newCell = mListView.getChildAt(0);
		return isNewRow && newCell.getTop() == 0;
	}
	
	// Draws a view into a bitmap drawable.
	private BitmapDrawable getBitmapDrawableFromView(View v) 
	{
		// Throws if the view has zero width or height, so only laid-out views may be captured.
		Bitmap bitmap = 
			Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		v.draw(canvas);
		
		return new BitmapDrawable(getResources(), bitmap);
	}

	/*
	* Used to calculate the on-screen position of a particular view
	*/
	public Point getLocationOnScreen(View v) 
	{
		// The display metrics are filled but never used; the location comes only from the view.
		final DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		return new Point(location[0], location[1]);
	}
	
	/**
	 * Must be called before the first draw, since the animation adds and removes its image view on
	 * this layout.
	 */
	public void setLayout(RelativeLayout layout) 
	{
		mLayout = layout;
	}
	
	public void setRowAdditionAnimationListener(OnRowAdditionAnimationListener rowAdditionAnimationListener) 
	{
		mRowAdditionAnimationListener = rowAdditionAnimationListener;
	}
}
