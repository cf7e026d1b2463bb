package com.torrovia.russiatv;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import standin.StandInServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: the stand-in server on this machine, a fresh process
 * for the lifecycle library, whose statics outlive a test in the same JVM, and the manifest's content
 * providers, which Android creates when the process starts (the lifecycle provider starts
 * ProcessLifecycleOwner, which MyApplication observes).
 */
public final class AppHost {

    /**
     * Order matters: the server runs first so the app's first requests reach it, and the lifecycle
     * statics are reset before the providers are created, because the lifecycle provider sets them
     * up.
     */
    public static Application start() throws Exception {
        StandInServer.start(Integer.getInteger("standin.port", StandInServer.DEFAULT_PORT));
        // A fresh, unset flag lets the lifecycle provider's initialisation run again in this test,
        // instead of being skipped as done by an earlier test in the same JVM.
        field(Class.forName("android.arch.lifecycle.LifecycleDispatcher"), "sInitialized").set(null, new AtomicBoolean());
        Object owner = ProcessLifecycleOwner.get();
        // Zero counters with pause and stop marked as sent make the state of a process with no
        // started activity, so the first activity start reports ON_START again.
        field(ProcessLifecycleOwner.class, "mStartedCounter").set(owner, 0);
        field(ProcessLifecycleOwner.class, "mResumedCounter").set(owner, 0);
        field(ProcessLifecycleOwner.class, "mPauseSent").set(owner, true);
        field(ProcessLifecycleOwner.class, "mStopSent").set(owner, true);
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Each manifest provider is created with its manifest authority. Class.forName throws if a
        // listed class is not on the classpath.
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }
        return app;
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Lets the app work for a while: the main looper's clock moves on while the network answers
     * in real time.
     */
    public static void run(long millis) throws InterruptedException {
        // Looper time and wall time move together in 50 ms steps. A length that is not a multiple
        // of 50 rounds up, and zero or less does nothing.
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Runs the app until the condition holds, for at most ten seconds; returns whether it holds.
     */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        // 200 steps of 50 ms make the ten seconds. The condition is checked once more after the
        // last step, so a late success still counts.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        return condition.getAsBoolean();
    }

    /**
     * Until the returned selector is put back, connections to the host are refused (a closed port),
     * as when its server can't be reached.
     */
    public static ProxySelector refuse(String host) {
        // The previous default is returned so the caller can restore it, in a finally block,
        // before later tests in the JVM run.
        ProxySelector proxies = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // Port 1 on loopback has no listener, so connections are refused. Other hosts keep
                // the previous selector's answer.
                return host.equals(uri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)))
                        : proxies.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return proxies;
    }

    /** The stand-in serves the schedule data as edited, until the property standin.data is cleared. */
    public static void data(UnaryOperator<String> edit) throws IOException {
        // Deleted when the JVM exits. The edit receives the whole file as UTF-8 text and must
        // return the whole JSON.
        Path data = Files.createTempFile("schedule", ".json");
        data.toFile().deleteOnExit();
        Files.write(data, edit.apply(new String(Files.readAllBytes(Paths.get("stubs/standin/schedule.json")), UTF_8))
                .getBytes(UTF_8));
        // Not cleared here; the caller clears the property when the edited data should stop.
        System.setProperty("standin.data", data.toString());
    }
}
