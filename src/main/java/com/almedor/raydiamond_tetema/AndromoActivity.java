/*
 * Base for the app's screens: onCreate sets the layout, the toolbar and the up arrow, and
 * onPostCreate reports the theme's primary colour to onToolbarSwatchReady and then posts
 * onDelayedAdLoad. Subclasses supply the layout, the toolbar switch, the parent names and the
 * analytics names through the abstract methods. Up navigation rests on getParentClass, which both
 * ParentHelper and onOptionsItemSelected use: the first name in getParentClassNamesArray that
 * loads as a class becomes the parent screen.
 */
package com.almedor.raydiamond_tetema;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through the setContentView() hook, sets up the
 * toolbar with the screen's title and up navigation, and tells the screen the toolbar's colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can navigate up to a parent screen.
     */
    public static class ParentHelper {

        /** True when the screen names a parent screen that exists in the app. */
        public boolean isReachable(Context context, String navigationStyle) {
            // The result depends only on the context, so navigationStyle does not change it; any
            // context that is not an AndromoActivity gives false.
            return context instanceof AndromoActivity && ((AndromoActivity) context).getParentClass() != null;
        }
    }

    /**
     * Stays null when isToolbarEnabled is false or the layout has no R.id.toolbar view;
     * setToolbarTitle then falls back to the activity's own title.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, because the toolbar is looked up in the layout this
        // hook sets.
        setContentView();
        this.toolbar = isToolbarEnabled() ? (Toolbar) findViewById(R.id.toolbar) : null;
        if (this.toolbar != null) {
            setSupportActionBar(this.toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                // Whether the up arrow shows comes from the subclass's isParentReachable; the tap
                // on it is handled in onOptionsItemSelected.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 for the colour lets the screen derive its control colours from the theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view delays the ad load until the view's message queue reaches it,
        // after the current start-up work.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens this screen navigates up to, the first that exists wins. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Called once the screen is shown, to load its ads. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colour (-1 for none) and the control colour (-1: from the theme). */
    protected void onToolbarSwatchReady(int swatch, int color) {
    }

    protected void setToolbarTitle(int resId) {
        if (this.toolbar != null) {
            this.toolbar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * The inflater and inflateDefault play no part here; the call goes straight to the framework
     * method, so an override decides what to inflate.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean inflateDefault) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> parent = getParentClass();
        if (item.getItemId() == android.R.id.home && parent != null) {
            // FLAG_ACTIVITY_CLEAR_TOP reuses a parent already in the task and closes the screens
            // above it, instead of stacking a new copy; finish() also closes this screen. When
            // there is no parent, the home tap falls through to super.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private Class<?> getParentClass() {
        // Names are tried in array order; with {"a.Missing", "b.Home"}, the first throws
        // ClassNotFoundException and b.Home is returned. An empty array, or no name that loads,
        // gives null, and up navigation is then off.
        for (String name : getParentClassNamesArray()) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException e) {
                // Not a screen of this app: try the next.
            }
        }
        return null;
    }
}
