package com.lorberia.adella;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Android's part in tests: runs the services the app starts, one instance per class as Android
 * would, records local broadcasts, and answers HTTP on loopback.
 */
final class TestHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Service> services = new HashMap<>();
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /** The headers of the HTTP requests served, in order. */
    final List<Headers> requests = new CopyOnWriteArrayList<>();
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private int startId;

    /** The running instance of cls, created as on its first start. */
    <T extends Service> T service(Class<T> cls) {
        return cls.cast(services.computeIfAbsent(cls.getName(), name -> Robolectric.buildService(cls).create().get()));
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
            if (intent != null) {
                service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                        .onStartCommand(intent, 0, ++startId);
            } else if (done.getAsBoolean()) {
                return;
            } else {
                assertTrue("timed out", System.currentTimeMillis() < deadline);
                Thread.sleep(10);
            }
        }
    }

    /** Records from now on the local broadcasts of these actions (call it once). */
    void listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /** The recorded broadcasts of action, oldest first. */
    List<Intent> received(String action) {
        return received.stream().filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    /**
     * Serves body as type at path on 127.0.0.1 and returns its url. A slow answer sends the first
     * byte, then the rest only once open() is called.
     */
    String serve(String path, String type, byte[] body, boolean slow) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        server.createContext(path, exchange -> {
            requests.add(exchange.getRequestHeaders());
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int first = slow ? 1 : body.length;
                out.write(body, 0, first);
                out.flush();
                if (slow) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(body, first, body.length - first);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void open() {
        gate.countDown();
    }

    /**
     * Destroys the services and stops listening: LocalBroadcastManager is one instance for all
     * tests, so receivers left registered would hear the next test's broadcasts.
     */
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (Service service : services.values()) {
            service.onDestroy();
        }
        shadowOf(app).clearStartedServices();
        open();
        if (server != null) {
            server.stop(0);
        }
    }
}
