// Stand-in for the SlidingMenu library's SlidingFragmentActivity: an AppCompatActivity whose window holds a SlidingMenu.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v7.app.AppCompatActivity;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * setContentView puts the layout into the SlidingMenu's content, setBehindContentView into its menu;
 * findViewById finds views in both. Back closes a showing menu.
 */
public class SlidingFragmentActivity extends AppCompatActivity {
    private SlidingMenu mSlidingMenu;

    public SlidingMenu getSlidingMenu() {
        if (mSlidingMenu == null) {
            mSlidingMenu = new SlidingMenu(this);
            super.setContentView(mSlidingMenu);
        }
        return mSlidingMenu;
    }

    @Override
    public void setContentView(int layoutResID) {
        getSlidingMenu().setContent(layoutResID);
    }

    public void setBehindContentView(int layoutResID) {
        getSlidingMenu().setMenu(layoutResID);
    }

    @Override
    public void onBackPressed() {
        if (mSlidingMenu != null && mSlidingMenu.isMenuShowing()) {
            mSlidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }
}
