package com.lorberia.adella;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * The host in tests: besides running the services, records local broadcasts and answers HTTP on
 * loopback.
 */
final class TestHost extends Host {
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
    @Override
    void close() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        super.close();
        open();
        if (server != null) {
            server.stop(0);
        }
    }
}
