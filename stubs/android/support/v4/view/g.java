// Stand-in for the support library's obfuscated android.support.v4.view.g (MenuItemCompat, not served by Maven
// Central): expands and collapses a menu item's action view (the refresh item's ProgressBar).
package android.support.v4.view;

import android.view.MenuItem;

/**
 * Action view calls of MenuItem.
 */
public class g {

    /**
     * Collapses the item's action view.
     */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /**
     * Expands the item's action view.
     */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
