/*
 * Keeps one ServiceController per service class name, built and created on that class's first
 * intent and reused for every later one. Each delivery calls startCommand with a start id that
 * keeps rising across all services. runStarted takes the start requests that Robolectric has
 * recorded for the app and delivers them in order. await repeats that delivery, together with
 * idling the main looper, until its condition holds or ten seconds pass.
 */
package com.fennedex.rayyanstudio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves to the caller: hands each service that the app
 * starts the intent it sent, one running instance a service class, as Android would.
 */
final class ServiceHost {
    /**
     * Keyed by class name, so a second intent for the same class reuses the created instance
     * instead of running onCreate again.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Pre-incremented before use, so the first start id is 1.
     */
    private int startId;

    /** Runs every service start that the app has asked for so far. */
    void runStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            deliver(intent);
        }
    }

    void deliver(Intent intent) {
        // Only explicit intents can be delivered, since an intent with no component makes this
        // call throw.
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            running.put(name, controller);
        }
        // Flags are 0, meaning a plain start with no redelivery or retry.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /** Idles the main looper and runs the started services until the condition holds. */
    void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs work posted to the main thread, such as queued local broadcasts, before the
            // condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            runStarted();
            try {
                // The 5 ms pause gives work on other threads time to move forward between checks.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
