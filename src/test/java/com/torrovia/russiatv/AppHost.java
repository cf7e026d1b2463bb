package com.torrovia.russiatv;

import android.app.Application;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: the stand-in server on this machine, a fresh process
 * for the lifecycle library, whose statics outlive a test in the same JVM, and the manifest's content
 * providers, which Android creates when the process starts (the lifecycle provider starts
 * ProcessLifecycleOwner, which MyApplication observes).
 */
public final class AppHost {

    public static Application start() throws Exception {
        StandInServer.start(Integer.getInteger("standin.port", StandInServer.DEFAULT_PORT));
        field(Class.forName("android.arch.lifecycle.LifecycleDispatcher"), "sInitialized").set(null, new AtomicBoolean());
        Object owner = ProcessLifecycleOwner.get();
        field(ProcessLifecycleOwner.class, "mStartedCounter").set(owner, 0);
        field(ProcessLifecycleOwner.class, "mResumedCounter").set(owner, 0);
        field(ProcessLifecycleOwner.class, "mPauseSent").set(owner, true);
        field(ProcessLifecycleOwner.class, "mStopSent").set(owner, true);
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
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
        for (long waited = 0; waited < millis; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Runs the app until the condition holds, for at most ten seconds; returns whether it holds.
     */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            run(50);
        }
        return condition.getAsBoolean();
    }
}
