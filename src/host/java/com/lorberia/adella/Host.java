package com.lorberia.adella;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Android's part under Robolectric, for the start and the tests: runs the services the
 * app starts or binds, one instance per class as Android would, and hands each started intent to
 * its service.
 */
class Host {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final Set<String> bindable = new HashSet<>();
    private int startId;

    /** The running instance of cls, created as on its first start. */
    <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create().get()));
    }

    /** The running instance of cls, or null before its first start. */
    <T extends Service> T running(Class<T> cls) {
        return cls.cast(services.get(cls.getName()));
    }

    /** Lets the app bind cls: a bind gets the binder of its running instance. */
    void bindable(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        bindable.add(cls.getName());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, cls), service(cls).onBind(intent));
    }

    void destroy(Class<? extends Service> cls) {
        services.remove(cls.getName()).onDestroy();
    }

    /**
     * Idles the main looper and hands every service intent started (startService or
     * startForegroundService, by anyone) to its service's onStartCommand, until none is left and
     * done holds. Work on other threads is waited for, up to ten seconds.
     */
    void runUntil(BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // Robolectric lists a bind's intent, which names no action, among the started ones.
            if (intent != null && intent.getAction() == null && bindable.contains(intent.getComponent().getClassName())) {
                continue;
            } else if (intent != null) {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } else if (done.getAsBoolean()) {
                return;
            } else if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            } else {
                Thread.sleep(10);
            }
        }
    }

    /** Destroys the running services. */
    void close() {
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
        shadowOf(app).clearStartedServices();
    }
}
