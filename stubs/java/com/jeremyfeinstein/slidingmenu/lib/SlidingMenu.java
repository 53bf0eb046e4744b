// Stand-in for the SlidingMenu library: the menu is the start drawer of the support library's DrawerLayout.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The content fills the window, the menu slides in over it from the left edge. With
 * TOUCHMODE_FULLSCREEN a swipe to the right anywhere over the content opens the menu as well.
 */
public class SlidingMenu extends DrawerLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;

    private final FrameLayout mContent;
    private final FrameLayout mMenu;
    private final int mTouchSlop;
    private boolean mFullscreen;
    private float mDownX, mDownY;

    public SlidingMenu(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mContent = new FrameLayout(context);
        addView(mContent, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMenu = new FrameLayout(context);
        mMenu.setClickable(true);
        addView(mMenu, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START));
    }

    /** Replaces the content with the layout, inflated into the content frame. */
    public void setContent(int layoutResID) {
        mContent.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, mContent, true);
    }

    /** Replaces the menu with the layout, inflated into the menu frame. */
    public void setMenu(int layoutResID) {
        mMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, mMenu, true);
    }

    public void setTouchModeAbove(int mode) {
        mFullscreen = mode == TOUCHMODE_FULLSCREEN;
    }

    /** false closes the menu and keeps it closed to the user's touch. */
    public void setSlidingEnabled(boolean enabled) {
        setDrawerLockMode(enabled ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED);
    }

    private boolean isSlidingEnabled() {
        return getDrawerLockMode(mMenu) == LOCK_MODE_UNLOCKED;
    }

    public void setBehindWidth(int width) {
        mMenu.getLayoutParams().width = width;
        mMenu.requestLayout();
    }

    /** true while any part of the menu is on screen. */
    public boolean isMenuShowing() {
        return isDrawerVisible(mMenu);
    }

    public void showContent() {
        closeDrawer(mMenu);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return swipeOpensMenu(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return swipeOpensMenu(ev) || super.onTouchEvent(ev);
    }

    /** With TOUCHMODE_FULLSCREEN, opens the menu on a swipe to the right that starts anywhere. */
    private boolean swipeOpensMenu(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && mFullscreen && isSlidingEnabled() && !isMenuShowing()) {
            float dx = ev.getX() - mDownX;
            if (dx > mTouchSlop && dx > 2 * Math.abs(ev.getY() - mDownY)) {
                openDrawer(mMenu);
                return true;
            }
        }
        return false;
    }
}
