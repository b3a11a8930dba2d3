/*
 * Opens one activity as a device would, waits until its track list is filled and the audio cache
 * has broadcast LOADED, then prints a plain-text picture of the screen. The printout has the track
 * rows with the current one marked, the now-playing title, the times, the seek bar, the visible
 * buttons and the options menu with each submenu's checked choice. Visible text is gathered by
 * walking the view tree. Views that are not VISIBLE are skipped, and the parts are joined with " -
 * ".
 */
package com.tordenor.akhilsong;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs one screen in Robolectric as a device would and prints it as text. Not a test (surefire's
 * default includes leave it out): run with {@code mvn -q -Pstart test}, or
 * {@code mvn -q -Pstart test -Dscreen=com.tordenor.akhilsong.Audio352171} (default: the manifest's first launcher
 * activity).
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {

    @Test
    public void start() throws Exception {
        // An empty or unset "screen" property means the launcher activity is looked up instead.
        String screen = System.getProperty("screen", "");
        if (screen.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(Host.app().getPackageName());
            // Takes the first match; with no launcher activity, get(0) throws and the run fails.
            screen = Host.app().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name;
        }
        Host host = new Host();
        host.answerScreenBinds();
        // asSubclass fails fast when the named class is not an Activity; setup() drives the
        // activity through its create, start and resume steps before it is read.
        Activity activity = Robolectric.buildActivity(Class.forName(screen).asSubclass(Activity.class)).setup().get();
        // Both conditions are needed: the first row shows that the adapter has bound data, and the
        // LOADED broadcast shows that the cache finished loading.
        host.until(() -> Host.row(activity, 0) != null
                && Host.sent("com.tordenor.akhilsong.AudioCache.broadcast.LOADED") > 0);

        StringBuilder out = new StringBuilder("== ").append(activity.getTitle()).append(" (").append(screen)
                .append(")\nTracks (> current):\n");
        // Rows are counted until the first missing position, so the loop needs no adapter count.
        for (int i = 0; Host.row(activity, i) != null; i++) {
            ViewGroup row = (ViewGroup) Host.row(activity, i);
            Typeface face = ((TextView) row.getChildAt(0)).getTypeface();
            // A bold first child marks the current track; other rows get four spaces so that
            // numbers line up, e.g. "  > 1. …" versus "    2. …".
            out.append(face != null && face.isBold() ? "  > " : "    ").append(i + 1).append(". ").append(texts(row))
                    .append('\n');
        }
        SeekBar seek = (SeekBar) activity.findViewById(R.id.seekbar);
        // The seek part reads like "[seek 0/100, disabled]"; ", disabled" appears only when the
        // bar is not enabled.
        out.append("Now playing: ").append(texts(activity.findViewById(R.id.track_title)))
                .append("\nTime: ").append(texts(activity.findViewById(R.id.time_current))).append(" [seek ")
                .append(seek.getProgress()).append('/').append(seek.getMax()).append(seek.isEnabled() ? "" : ", disabled")
                .append("] ").append(texts(activity.findViewById(R.id.time_total))).append("\nButtons:");
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next,
                R.id.indicator_repeat}) {
            View button = activity.findViewById(id);
            // Hidden buttons are left out, and each shown one is printed by its resource entry
            // name, e.g. "play" or "next (disabled)".
            if (button.getVisibility() == View.VISIBLE) {
                out.append(' ').append(activity.getResources().getResourceEntryName(id))
                        .append(button.isEnabled() ? "" : " (disabled)");
            }
        }
        // The popup is used only to obtain an empty Menu; it is never shown.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.recycler)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create, as the framework does, so that checked states set there are
        // the ones printed.
        activity.onPrepareOptionsMenu(menu);
        out.append("\nMenu:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Top-level titles are separated by " | ", and each checked submenu entry follows its
            // parent after ": ".
            out.append(i == 0 ? " " : " | ").append(item.getTitle());
            for (int j = 0; item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                if (item.getSubMenu().getItem(j).isChecked()) {
                    out.append(": ").append(item.getSubMenu().getItem(j).getTitle());
                }
            }
        }
        System.out.println(out);
    }

    /**
     * @return The shown texts of the view and the views in it, joined by " - ", or "-" when none.
     */
    private static String texts(View view) {
        // Turns an empty result into "-" so that every field in the printout has a value.
        String texts = textsIn(view);
        return texts.isEmpty() ? "-" : texts;
    }

    private static String textsIn(View view) {
        // Both INVISIBLE and GONE views give "", so a hidden view's text and all of its children
        // are dropped.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            // Any TextView, buttons included, gives its own text, and its children are not
            // searched.
            return ((TextView) view).getText().toString();
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = textsIn(((ViewGroup) view).getChildAt(i));
            // The separator goes in only when text is already present and the new part is not
            // empty, e.g. children "A", "" and "B" give "A - B".
            texts.append(texts.length() > 0 && text.length() > 0 ? " - " : "").append(text);
        }
        return texts.toString();
    }
}
