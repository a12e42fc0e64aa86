/*
 * Stand-in for the SlidingMenu library (not served by any registry): a two-pane view holding a
 * menu (the behind view) and the content (the above view), with only the members this app calls.
 * Showing the menu makes the behind view visible and moves the content aside so that a strip of
 * it, the behind offset wide, stays visible; tapping that strip shows the content again. The
 * open/close listeners are called around each change. There is no finger dragging, so the touch
 * mode, fade degree and behind scroll scale (which only shape a drag) are recorded and not used.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    /** Called when the menu starts to open. */
    public interface OnOpenListener {
        void onOpen();
    }

    /** Called once the menu is showing. */
    public interface OnOpenedListener {
        void onOpened();
    }

    /** Called when the menu starts to close. */
    public interface OnCloseListener {
        void onClose();
    }

    /** Called once the content is showing again. */
    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout mBehindFrame;
    private final FrameLayout mAboveFrame;
    private View mContent;
    private View mMenu;

    private boolean mMenuShowing;
    private boolean mSlidingEnabled = true;
    private int mBehindOffset;
    private int mShadowWidth;
    private Drawable mShadowDrawable;
    private int mTouchModeAbove = TOUCHMODE_MARGIN;
    private float mBehindScrollScale;
    private float mFadeDegree;

    private OnOpenListener mOpenListener;
    private OnOpenedListener mOpenedListener;
    private OnCloseListener mCloseListener;
    private OnClosedListener mClosedListener;

    public SlidingMenu(Context context) {
        super(context);
        mBehindFrame = new FrameLayout(context);
        mBehindFrame.setVisibility(View.GONE);
        mAboveFrame = new FrameLayout(context);
        addView(mBehindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAboveFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Puts the view into the above (content) pane, replacing what was there. */
    public void setContent(View view) {
        mAboveFrame.removeAllViews();
        mContent = view;
        if (view != null)
            mAboveFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return mContent;
    }

    /** Puts the view into the behind (menu) pane, replacing what was there. */
    public void setMenu(View view) {
        mBehindFrame.removeAllViews();
        mMenu = view;
        if (view != null)
            mBehindFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void showMenu() {
        showMenu(true);
    }

    /** Shows the menu; ignored while sliding is disabled. No animation is played either way. */
    public void showMenu(boolean animate) {
        if (mSlidingEnabled)
            setMenuShowing(true);
    }

    public void showContent() {
        showContent(true);
    }

    /** Shows the content, closing the menu. No animation is played either way. */
    public void showContent(boolean animate) {
        setMenuShowing(false);
    }

    public void toggle() {
        if (mMenuShowing)
            showContent(true);
        else
            showMenu(true);
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /** While disabled the menu cannot be opened; the content can still be shown. */
    public void setSlidingEnabled(boolean enabled) {
        mSlidingEnabled = enabled;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    /** How much of the content, in pixels, stays visible while the menu shows. */
    private void setBehindOffset(int offsetPx) {
        mBehindOffset = Math.max(0, offsetPx);
        ((LayoutParams) mBehindFrame.getLayoutParams()).rightMargin = mBehindOffset;
        mBehindFrame.requestLayout();
        placeContent();
    }

    public void setBehindOffsetRes(int resId) {
        setBehindOffset(getResources().getDimensionPixelSize(resId));
    }

    private void setShadowWidth(int widthPx) {
        mShadowWidth = widthPx;
        invalidate();
    }

    public void setShadowWidthRes(int resId) {
        setShadowWidth(getResources().getDimensionPixelSize(resId));
    }

    private void setShadowDrawable(Drawable drawable) {
        mShadowDrawable = drawable;
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        setShadowDrawable(getContext().getDrawable(resId));
    }

    public void setBehindScrollScale(float scale) {
        mBehindScrollScale = scale;
    }

    public void setFadeDegree(float degree) {
        mFadeDegree = degree;
    }

    public void setOnOpenListener(OnOpenListener listener) {
        mOpenListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpenedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        mCloseListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosedListener = listener;
    }

    private void setMenuShowing(boolean show) {
        if (show == mMenuShowing)
            return;
        if (show && mOpenListener != null)
            mOpenListener.onOpen();
        if (!show && mCloseListener != null)
            mCloseListener.onClose();

        mMenuShowing = show;
        mBehindFrame.setVisibility(show ? View.VISIBLE : View.GONE);
        placeContent();
        invalidate();

        if (show && mOpenedListener != null)
            mOpenedListener.onOpened();
        if (!show && mClosedListener != null)
            mClosedListener.onClosed();
    }

    /** Left edge of the content pane: 0, or the menu's width while the menu shows. */
    private int contentLeft() {
        return mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0;
    }

    private void placeContent() {
        mAboveFrame.setTranslationX(contentLeft());
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placeContent();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mMenuShowing && mShadowDrawable != null && mShadowWidth > 0) {
            int edge = contentLeft();
            mShadowDrawable.setBounds(edge - mShadowWidth, 0, edge, getHeight());
            mShadowDrawable.draw(canvas);
        }
    }

    // While the menu shows, the visible strip of content takes the touches: a tap on it shows the
    // content again, and the content's own views get nothing until then.
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return mMenuShowing && event.getX() >= contentLeft();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mMenuShowing || event.getX() < contentLeft())
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            showContent(true);
        return true;
    }
}
