/**
 * Stand-in for the Yandex Metrica SDK's entry point: activate() only keeps the config; nothing is
 * tracked or sent.
 */
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class YandexMetrica {

    private static YandexMetricaConfig config;

    private YandexMetrica() {
    }

    public static synchronized void activate(Context context, YandexMetricaConfig config) {
        YandexMetrica.config = config;
        Log.i("YandexMetrica", "stand-in: activated, nothing is tracked or sent");
    }

    /**
     * Does nothing here; the Yandex Metrica SDK tracks the application's activity sessions.
     */
    public static void enableActivityAutoTracking(Application application) {
    }
}
