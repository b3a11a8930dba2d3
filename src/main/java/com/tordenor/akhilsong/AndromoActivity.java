package com.tordenor.akhilsong;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the title and the Up arrow, and offers the hooks the
 * screens implement.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Hooks each screen implements. Of them, this class's own code calls only setContentView,
     * isParentReachable and getParentClassNamesArray.
     */
    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Sets the screen's layout; called by onCreate.
     */
    protected abstract void setContentView();

    /**
     * @return The class names of the screens this one can go up to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * @return Whether the screen shows the Up arrow.
     */
    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is set before onCreate returns, so a subclass that calls super.onCreate first
        // can look up its views right after.
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar; then no Up arrow is shown.
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Up finishes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the Up arrow. finish() goes back through the task, not to a named
        // parent class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called by the screens at the end of their onCreateOptionsMenu; adds nothing (the flag they pass is unused).
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called when ads may be loaded; does nothing here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colors; does nothing here.
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * @return What the screen keeps over a configuration change: nothing here.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    /**
     * Forwards the platform retain hook to onRetainCustomNonConfigurationInstance, which screens
     * override. Whatever it returns comes back from getLastNonConfigurationInstance after
     * recreation.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    static class ParentChecker {

        /**
         * @return Whether a class named in the activity's getParentClassNamesArray() exists in the app.
         */
        boolean isReachable(Activity activity, String theme) {
            // The cast throws ClassCastException for an activity that is not an AndromoActivity.
            // An empty array gives false.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    // Passing false for initialize tests that the class exists without running its
                    // static initializers. The first class found ends the search.
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // not in the app
                }
            }
            return false;
        }
    }
}
