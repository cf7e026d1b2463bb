package com.torrovia.russiatv;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (README): starts the stand-in server, launches
 * the launcher activity as Android would, follows each activity the app starts, idles the loopers,
 * prints each screen's visible texts and writes a PNG of each screen under target/screens, of its
 * first frame and of the screen once the network has answered.
 * -Dextras=key=value,... adds extras to the launch intent, as a push notification's tap does;
 * -Dqualifiers=... sets the device (default a Russian phone; ru-sw800dp-w1280dp-h800dp-land is a
 * tablet).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before the app starts, so the app and every activity get the chosen device from
        // their first configuration.
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "ru-w360dp-h640dp-xhdpi"));
        Application app = AppHost.start();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // An unset property splits into one empty entry, which the '=' test skips. Only the first
        // '=' splits, so a value may hold '='.
        for (String extra : System.getProperty("extras", "").split(",")) {
            if (extra.contains("=")) {
                intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
            }
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // At most five screens, so activities that keep starting one another still end. A null
        // next intent ends the chain sooner.
        for (int screen = 1; intent != null && screen <= 5; screen++) {
            // Each intent must name its component class, since the activity is built from that
            // class.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("\n=== " + screen + ". " + type.getSimpleName() + " ===");
            // An activity that finishes during setup has no window to write. The activity it
            // started is still picked up below.
            if (activity.isFinishing()) {
                System.out.println("(finished at once, no screen of its own)");
            } else {
                // Idling first lets posted layout work run before the first frame is written,
                // which is before AppHost.run lets the network answer.
                shadowOf(Looper.getMainLooper()).idle();
                write(activity.getWindow().getDecorView(), new File(dir, screen + "-" + type.getSimpleName() + "-first.png"));
                // -Dseconds sets the wait, 10 by default, which is 10000 ms.
                AppHost.run(1000 * Long.getLong("seconds", 10));
                print(activity.getWindow().getDecorView());
                write(activity.getWindow().getDecorView(), new File(dir, screen + "-" + type.getSimpleName() + ".png"));
            }
            // Only dialogs still showing are printed. Several on one screen share one file name,
            // so the last one written stays.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    System.out.println("--- dialog ---");
                    print(dialog.getWindow().getDecorView());
                    write(dialog.getWindow().getDecorView(), new File(dir, screen + "-dialog.png"));
                }
            }
            // Null when the app started no further activity, which ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("\nscreens written to " + dir.getAbsolutePath());
    }

    private static void print(View view) {
        // isShown also checks the ancestors, so a GONE parent hides its whole subtree.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void write(View view, File file) throws Exception {
        // A view that was never laid out has zero size, and createBitmap refuses that, so no file
        // is written.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
