/*
 * Sets up the process. It starts crash reporting and Yandex Metrica, then Firebase, and subscribes
 * to push topics for all platforms, for Android, to an optional test topic and to one topic chosen
 * from the device time zone. A process-wide lifecycle observer fetches Firebase Remote Config
 * again each time the app comes to the foreground. It parses the "settings" JSON with Gson, writes
 * three server URLs into shared preferences, sets isLoadFirebaseRemoteConfig and then calls the
 * single registered RemoteConfig listener. A listener registered late can check that flag, because
 * the callback fires only for fetches that finish after registration.
 */
package com.torrovia.russiatv;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.torrovia.russiatv.model.SettingsModel;
import com.torrovia.russiatv.utils.Utils;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import io.fabric.sdk.android.Fabric;

import java.util.TimeZone;

import trikita.log.Log;

public class MyApplication extends Application {
    /**
     * Becomes true after the first fetch completes, whether it succeeded or not, and is never
     * reset in this class.
     */
    public boolean isLoadFirebaseRemoteConfig;
    private String API_key = "YOUR_YANDEX_METRICA_API_KEY";
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private RemoteConfig remoteConfig;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex has to be installed here in attachBaseContext, before any class from a
        // secondary dex file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder(API_key).build();
        YandexMetrica.activate(getApplicationContext(), config);
        YandexMetrica.enableActivityAutoTracking(this);

        Log.d("onCreate");

        FirebaseApp.initializeApp(getApplicationContext());
        subscribeToTopic("all_platforms");
        subscribeToTopic("all_android");
        // This build's FLAVOR, "RELEASE", doesn't contain "TEST", so the test topic is not
        // subscribed.
        if (BuildConfig.FLAVOR.contains("TEST"))
            subscribeToTopic("test");
        // The topic is picked by a substring match on the zone's short standard-time name. The
        // checks run in order and the last match wins, and a zone that matches none keeps
        // moscow_timezone. For example, a name containing GMT+07:00 selects krasnoyarsk_timezone.
        TimeZone tz = TimeZone.getDefault();
        String timezone = "moscow_timezone";
        if (tz.getDisplayName(false, TimeZone.SHORT).contains("GMT+03:00"))
            timezone = "moscow_timezone";
        if (tz.getDisplayName(false, TimeZone.SHORT).contains("GMT+05:00"))
            timezone = "yekaterinburg_timezone";
        if (tz.getDisplayName(false, TimeZone.SHORT).contains("GMT+07:00"))
            timezone = "krasnoyarsk_timezone";
        if (tz.getDisplayName(false, TimeZone.SHORT).contains("GMT+09:00"))
            timezone = "chita_timezone";
        if (tz.getDisplayName(false, TimeZone.SHORT).contains("GMT+12:00"))
            timezone = "petropavlovsk-kamchatsky_timezone";

        subscribeToTopic(timezone);

        // ProcessLifecycleOwner sends ON_START when the first activity of the process starts, so
        // the fetch below runs on each return to the foreground, not once per activity.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(lifecycleObserver);
    }

    private void subscribeToTopic(final String topic) {
        // Subscribing is asynchronous. The outcome is only logged and a failure is not retried.
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful())
                            Log.d("подписались на ", topic);
                        else
                            Log.d("no подписались на ", topic);
                    }
                });
    }

    LifecycleObserver lifecycleObserver = new LifecycleObserver() {
        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onMoveToForeground() {
            Log.d("___________onMoveToForeground");
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setDeveloperModeEnabled(false)
                    .build();
            mFirebaseRemoteConfig.setConfigSettings(configSettings);
            mFirebaseRemoteConfig.setDefaults(R.xml.settings);
            // The argument is the cache expiration in seconds, so a fetch within 10 seconds of the
            // last one may be served from the cache.
            mFirebaseRemoteConfig.fetch(10)
                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            if (task.isSuccessful()) {
                                Log.d("Fetch Succeeded");
                                mFirebaseRemoteConfig.activateFetched();
                            } else {
                                Log.d("Fetch Failed");
                            }

                            // This also runs after a failed fetch. Without activateFetched, the
                            // value is the previously activated one or the default from
                            // R.xml.settings.
                            String json = mFirebaseRemoteConfig.getString("settings");
                            Log.d("settings", json);
                            SettingsModel settingsModel = new Gson().fromJson(json, SettingsModel.class);
                            Utils.getSharedPreferencesEditor(getApplicationContext()).
                                    putString("url_server", settingsModel.data_url).
                                    putString("data_url_test", settingsModel.data_url_test).
                                    putString("push_token_put_url", settingsModel.push_token_put_url).
                                    apply();
                            Log.d("Fetch", settingsModel.data_url, settingsModel.push_token_put_url);
                            // The preferences are written before the flag is set and the callback
                            // runs, so a listener that reads url_server sees the new value.
                            isLoadFirebaseRemoteConfig = true;
                            if (remoteConfig != null)
                                remoteConfig.onRemoteConfig();
                        }
                    });

        }
    };

    /**
     * Only one listener is held. Each call replaces the previous one, and passing null stops the
     * notifications.
     */
    public void setOnRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
    }

    public interface RemoteConfig {
        void onRemoteConfig();
    }


}
