package com.torrovia.russiatv;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part that Robolectric leaves out: the stand-in server on this machine, and the
 * manifest's content providers, which Android creates when the process starts (the lifecycle
 * provider starts ProcessLifecycleOwner, which MyApplication observes).
 */
public final class AppHost {

    public static Application start() throws Exception {
        StandInServer.start(Integer.getInteger("standin.port", StandInServer.DEFAULT_PORT));
        Application app = RuntimeEnvironment.getApplication();
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo provider : providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class),
                    provider.authority);
        }
        return app;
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
