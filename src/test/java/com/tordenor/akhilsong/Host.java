package com.tordenor.akhilsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves out: started services are run, one running
 * instance per class as on a device, and bindService is answered with the service's own binder. Also the
 * screens' rows and context menus as a user reaches them, and the broadcasts sent.
 */
final class Host {

    /**
     * Instances are keyed by class name, so there is one running instance per service class.
     */
    private final Map<String, Service> running = new HashMap<>();

    /**
     * This increases once per delivered intent, so the first startId is 1.
     */
    private int startId;

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * @return The running instance of the service class, created on first use.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        Service service = running.get(cls.getName());
        if (service == null) {
            // Only onCreate runs here. Intents reach onStartCommand through runStartedServices.
            service = Robolectric.buildService(cls, new Intent(app(), cls)).create().get();
            running.put(cls.getName(), service);
        }
        return (T) service;
    }

    /**
     * Lets bindService with this intent connect to the running instance of its service.
     */
    <T extends Service> T answerBind(Intent intent, Class<T> cls) {
        T service = service(cls);
        // The binder comes from the same running instance, so the screen and the test share one
        // service object.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), cls), service.onBind(intent));
        return service;
    }

    /**
     * Answers the two binds a screen makes: the player and the cache service.
     *
     * @return The player.
     */
    AudioService answerScreenBinds() {
        AudioService player = answerBind(new Intent("com.tordenor.akhilsong.audio.action.START", null, app(),
                AudioService.class), AudioService.class);
        answerBind(new Intent("com.tordenor.akhilsong.AudioCache.action.START", null, app(), AudioCacheService.class),
                AudioCacheService.class);
        return player;
    }

    /**
     * @return How many broadcasts with the action were sent.
     */
    static long sent(String action) {
        return shadowOf(app()).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).count();
    }

    /**
     * @return The screen's row of the track at index.
     */
    static View row(Activity activity, int index) {
        // ViewGroup.getChildAt gives null past the last child, which is what ends the loop in
        // rows().
        return ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0)).getChildAt(index);
    }

    /**
     * @return The titles of the screen's rows.
     */
    static List<String> rows(Activity activity) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; row(activity, i) != null; i++) {
            titles.add(((TextView) row(activity, i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /**
     * Long-presses the screen's row, picks the context-menu item with that title and runs what it starts.
     *
     * @return The titles the menu offered.
     */
    List<String> pick(Activity activity, int row, int title) {
        row(activity, row).performLongClick();
        // The long press shows the context menu as the latest alert dialog.
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        // This fails with the missing title, rather than clicking index -1.
        if (!titles.contains(activity.getString(title))) {
            throw new AssertionError("no item " + activity.getString(title));
        }
        menu.clickOnItem(titles.indexOf(activity.getString(title)));
        // Services the item started are run before returning, so their effects can be checked at
        // once.
        runStartedServices();
        return titles;
    }

    /**
     * Runs every intent that was started with startService, and those they start in turn, idling the main looper.
     */
    void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        // The looper is idled first, so posted work that starts services runs before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                // Every started intent must name its class in an explicit component.
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            // Idling after each service picks up intents that service started, on the next turn of
            // the loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs started services and idles the main looper until the condition holds (at most ten seconds).
     */
    void until(BooleanSupplier condition) {
        // This is a wall-clock deadline of 10000 ms, checked after each try.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Services run before every check, so the condition sees their effects.
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                // The sleep lets background threads, such as downloads and the HTTP server, make
                // progress.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
