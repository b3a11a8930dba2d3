package com.tordenor.akhilsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves out (android-notes.md): started services are run, one running
 * instance per class as on a device, and bindService is answered with the service's own binder.
 */
final class Host {

    private final Map<String, Service> running = new HashMap<>();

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
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app(), cls), service.onBind(intent));
        return service;
    }

    /**
     * Runs every intent that was started with startService, and those they start in turn, idling the main looper.
     */
    void runStartedServices() {
        ShadowApplication shadowApp = shadowOf(app());
        Intent intent;
        shadowOf(Looper.getMainLooper()).idle();
        while ((intent = shadowApp.getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                service(cls).onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Runs started services and idles the main looper until the condition holds (at most ten seconds).
     */
    void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runStartedServices();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
