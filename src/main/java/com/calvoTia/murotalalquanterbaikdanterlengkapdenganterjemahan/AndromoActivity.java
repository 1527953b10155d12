package com.calvoTia.murotalalquanterbaikdanterlengkapdenganterjemahan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

import java.util.Collections;

/**
 * Base of the app's screens: sets the screen's layout and its toolbar, offers Up to the parent
 * screen when one is reachable, and reports each showing of the screen to analytics.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout; with the toolbar enabled, it holds a Toolbar with the id toolbar. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours the window itself; else the status bar takes colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Class names of the screens Up may lead to, the first one reachable wins. */
    public abstract String[] getParentClassNamesArray();

    /** Whether Up is offered: usually a ParentChecker's answer. */
    protected abstract boolean isParentReachable();

    /** A detail screen goes Up by closing, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /**
     * Called once the screen's views are made, with the toolbar's background colour and its text
     * colour; -1 where there is none, when the toolbar theme's own colours apply.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(
                isToolbarEnabled() ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.logEvent(getActivityTypeForAnalytics(),
                Collections.singletonMap("title", getActivityTitleForAnalytics()));
    }

    /** Shows the given string as the toolbar's title. */
    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Registers a receiver for the app's own broadcasts. From API 33 the exported flag can be
     * passed: RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions.
     */
    protected void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /** Ends a screen's onCreateOptionsMenu, once it has inflated its items into menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Up opens the first reachable parent, clearing the screens above it in the task. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        ComponentName parent = findParent();
        if (!isDetailActivity() && parent != null) {
            startActivity(new Intent().setComponent(parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }

    /** The first of the parent class names that is a screen of this app, or null. */
    private ComponentName findParent() {
        for (String name : getParentClassNamesArray()) {
            ComponentName parent = new ComponentName(this, name);
            try {
                getPackageManager().getActivityInfo(parent, 0);
                return parent;
            } catch (PackageManager.NameNotFoundException e) {
                // not a screen of this app: try the next one
            }
        }
        return null;
    }

    /** Tells a screen whether Up can reach one of its parents. */
    public static class ParentChecker {
        /**
         * True when at least one of the screen's parent classes exists as a screen of this app;
         * variant names the screen's style.
         */
        public boolean isReachable(AndromoActivity activity, String variant) {
            return activity.findParent() != null;
        }
    }
}
