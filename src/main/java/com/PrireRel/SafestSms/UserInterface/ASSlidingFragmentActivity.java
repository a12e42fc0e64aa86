package com.PrireRel.SafestSms.UserInterface;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * A SherlockFragmentActivity whose content sits in a SlidingMenu: setContentView fills the
 * menu's content (above) pane, setBehindContentView its menu (behind) pane, and the SlidingMenu
 * itself becomes the activity's content the first time either is called. The SlidingMenu exists
 * from onCreate on, so subclasses may configure it before setting any view.
 */
public class ASSlidingFragmentActivity extends SherlockFragmentActivity {

    private static final String TAG = "ASSlidingFragmentActivity";

    private SlidingMenu mSlidingMenu;
    private boolean mSlidingMenuInstalled;
    private boolean mSlidingActionBarEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, so subclasses must call super.onCreate before setContentView or
        // getSlidingMenu.
        mSlidingMenu = new SlidingMenu(this);
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        // The SlidingMenu is the parent only for resolving the root's layout attributes. The view
        // is not attached here.
        setContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // params is not used; the SlidingMenu lays out its content.
        mSlidingMenu.setContent(view);
        installSlidingMenu();
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, mSlidingMenu, false));
    }

    public void setBehindContentView(View view) {
        mSlidingMenu.setMenu(view);
        installSlidingMenu();
    }

    /**
     * Only the content pane slides; the action bar stays in place. Passing true is recorded
     * and logged but does not move the action bar.
     */
    public void setSlidingActionBarEnabled(boolean enabled) {
        mSlidingActionBarEnabled = enabled;
        if (enabled)
            Log.w(TAG, "sliding the action bar is not supported; only the content slides");
    }

    public void showMenu() {
        mSlidingMenu.showMenu();
    }

    public void showContent() {
        mSlidingMenu.showContent();
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }

    /**
     * The menu is installed once. Later calls only replace a pane inside it.
     */
    private void installSlidingMenu() {
        if (mSlidingMenuInstalled)
            return;
        mSlidingMenuInstalled = true;
        // super is called here because the overridden setContentView would try to put the menu
        // into itself.
        super.setContentView(mSlidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
