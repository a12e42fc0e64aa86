/*
 * Stand-in for the SlidingMenu library (not served by any registry): a two-pane view holding a
 * menu (the behind view) and the content (the above view), with only the members this app calls.
 * Showing the menu makes the behind view visible and moves the content aside so that a strip of
 * it, the behind offset wide, stays visible; tapping that strip shows the content again. The
 * open/close listeners are called around each change. There is no finger dragging, so the touch
 * mode, fade degree and behind scroll scale (which only shape a drag) are recorded and not used.
 * In LEFT_RIGHT mode a secondary menu sits on the right: showSecondaryMenu moves the content to
 * the left; as in the library, only the opened/close/closed listeners are called for it.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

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
    private final FrameLayout mSecondaryFrame;
    private View mContent;
    private View mMenu;

    private boolean mMenuShowing;
    private boolean mSecondaryShowing;
    private int mMode = LEFT;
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
        mSecondaryFrame = new FrameLayout(context);
        mSecondaryFrame.setVisibility(View.GONE);
        addView(mBehindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mSecondaryFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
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

    /**
     * Only LEFT_RIGHT changes anything here. In RIGHT mode this stub still opens the menu from the
     * left, where the library opens it from the right.
     */
    public void setMode(int mode) {
        mMode = mode;
    }

    /** Puts the layout into the secondary (right) menu pane, replacing what was there. */
    public void setSecondaryMenu(int layoutResId) {
        setSecondaryMenu(LayoutInflater.from(getContext()).inflate(layoutResId, mSecondaryFrame, false));
    }

    public void setSecondaryMenu(View view) {
        mSecondaryFrame.removeAllViews();
        if (view != null)
            mSecondaryFrame.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Shows the secondary menu in LEFT_RIGHT mode; ignored while sliding is disabled. */
    public void showSecondaryMenu(boolean animate) {
        if (!mSlidingEnabled || mMode != LEFT_RIGHT || mSecondaryShowing)
            return;
        if (mMenuShowing)
            setMenuShowing(false);
        mSecondaryShowing = true;
        mSecondaryFrame.setVisibility(View.VISIBLE);
        placeContent();
        invalidate();
        if (mOpenedListener != null)
            mOpenedListener.onOpened();
    }

    public boolean isSecondaryMenuShowing() {
        return mSecondaryShowing;
    }

    public void showMenu() {
        showMenu(true);
    }

    /** Shows the menu; ignored while sliding is disabled. No animation is played either way. */
    public void showMenu(boolean animate) {
        if (mSlidingEnabled) {
            closeSecondaryMenu();
            setMenuShowing(true);
        }
    }

    public void showContent() {
        showContent(true);
    }

    /** Shows the content, closing either menu. No animation is played either way. */
    public void showContent(boolean animate) {
        closeSecondaryMenu();
        setMenuShowing(false);
    }

    public void toggle() {
        if (isMenuShowing())
            showContent(true);
        else
            showMenu(true);
    }

    /** Whether either menu shows. */
    public boolean isMenuShowing() {
        return mMenuShowing || mSecondaryShowing;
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
        ((LayoutParams) mSecondaryFrame.getLayoutParams()).leftMargin = mBehindOffset;
        mSecondaryFrame.requestLayout();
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

    private void closeSecondaryMenu() {
        if (!mSecondaryShowing)
            return;
        if (mCloseListener != null)
            mCloseListener.onClose();
        mSecondaryShowing = false;
        mSecondaryFrame.setVisibility(View.GONE);
        placeContent();
        invalidate();
        if (mClosedListener != null)
            mClosedListener.onClosed();
    }

    /**
     * Left edge of the content pane: 0, the menu's width while the menu shows, or minus the
     * secondary menu's width while that shows.
     */
    private int contentLeft() {
        if (mSecondaryShowing)
            return -Math.max(0, getWidth() - mBehindOffset);
        return mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0;
    }

    /** The visible strip of content: right of the menu, or left of the secondary menu. */
    private boolean inContentStrip(float x) {
        if (mSecondaryShowing)
            return x < getWidth() + contentLeft();
        return mMenuShowing && x >= contentLeft();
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
        return inContentStrip(event.getX());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!inContentStrip(event.getX()))
            return super.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP)
            showContent(true);
        return true;
    }
}
