package com.dalvonix.patriarchs.prophets.adventist;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Base of the podcast screens: sets the layout's toolbar as the action bar, with Up where the
 * parent screen is reachable.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go up to.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Receives the toolbar's background and title colours, -1 where there is none. */
    protected abstract void onToolbarSwatchReady(int toolbarBgColor, int toolbarTextColor);

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        int bgColor = -1;
        int textColor = -1;
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }

                if (toolbar.getBackground() instanceof ColorDrawable) {
                    bgColor = ((ColorDrawable) toolbar.getBackground()).getColor();
                }

                for (int i = 0; i < toolbar.getChildCount(); i++) {
                    View child = toolbar.getChildAt(i);
                    if (child instanceof TextView) {
                        textColor = ((TextView) child).getCurrentTextColor();
                        break;
                    }
                }
            }
        }

        onToolbarSwatchReady(bgColor, textColor);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // the parent screen lies below this one, so closing this one goes up to it
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finishes the subclass's menu, which the subclass has already inflated. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }
}
