/**
 * Stand-in for Firebase's app object: keeps the application context once initialized. A new
 * application context (a new process, or a new test) starts a new app.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        Context appContext = applicationContext(context);
        if (instance == null || instance.context != appContext) {
            instance = new FirebaseApp(appContext);
        }
        return instance;
    }

    /** The app initialized for this context's application, or an empty list. */
    public static synchronized List<FirebaseApp> getApps(Context context) {
        if (instance == null || instance.context != applicationContext(context)) {
            return Collections.emptyList();
        }
        return Collections.singletonList(instance);
    }

    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp.initializeApp(Context) was not called");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    private static Context applicationContext(Context context) {
        Context appContext = context.getApplicationContext();
        return appContext != null ? appContext : context;
    }
}
