package com.dalvonix.patriarchs.prophets.adventist;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the app under Robolectric: serves the stand-in podcast host (stubs/podcast)
 * on loopback, mounts the external storage, creates the services that the app starts or binds, hands
 * them their intents and idles the loopers.
 */
final class Host {
    static final String ROOT = "http://127.0.0.1:47651/";
    static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, Service> services = new HashMap<>();
    private int startId;

    Host() {
        serve();
        // Every data source plays for two seconds and prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The episode cache keeps its files on external storage, mounted as on a phone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        restart(AudioCacheService.class);
        restart(AudioService.class);
    }

    private static synchronized void serve() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47651), 0);
        } catch (BindException e) {
            return; // already served by another sandbox of this JVM
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            File file = new File("stubs/podcast", exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".html") ? "text/html" : "audio/wav");
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** A new instance of the service (the old one destroyed), bound by the intents the app binds with. */
    <T extends Service> T restart(Class<T> type) {
        Service old = services.remove(type);
        if (old != null) {
            old.onDestroy();
        }
        T service = Robolectric.buildService(type).create().get();
        services.put(type, service);
        String[] actions = type == AudioService.class
                ? new String[]{"com.dalvonix.patriarchs.prophets.adventist.audio.action.START",
                        "com.dalvonix.patriarchs.prophets.adventist.audio.action.PLAY"}
                : new String[]{"com.dalvonix.patriarchs.prophets.adventist.AudioCache.action.START"};
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
        return service;
    }

    <T extends Service> T get(Class<T> type) {
        return type.cast(services.get(type));
    }

    /** Hands every started intent to its service and idles the loopers until done holds. */
    boolean runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        do {
            deliver();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Hands every started intent to its service and idles the main looper. */
    void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                Service service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type).create().get();
                    services.put(type, service);
                }
                service.onStartCommand(intent, 0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            shadowMainLooper().idle();
        }
        shadowMainLooper().idle();
    }
}
