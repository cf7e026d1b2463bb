/*
 * Routes each launch to one of three screens and finishes itself every time. If the launching
 * intent has any extras, its "screen_open" and "id_broadcast_open" strings are copied into a
 * MainActivity intent. Otherwise LBUtils.cancelNotification runs first, and then the stored
 * "playerOpen" flag chooses between reopening PlayerActivity and opening MainActivity plainly.
 */
package com.torrovia.russiatv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrovia.russiatv.utils.Utils;

import ru.selrevio.LBUtils;

import trikita.log.Log;

/**
 * Активити cо splah экраном
 */
public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        // Any extras at all take this branch, even when neither key is present; in that case both
        // forwarded values are null.
        if (i.getExtras() != null) {
            Log.d("MyFirebaseMsgService", "screen_open", i.getExtras().getString("screen_open"));
            Log.d("MyFirebaseMsgService", "id_broadcast_open", i.getExtras().getString("id_broadcast_open"));

            Intent intent = new Intent(SplashActivity.this, MainActivity.class);

            intent.putExtra("screen_open", i.getExtras().getString("screen_open"));
            intent.putExtra("id_broadcast_open", i.getExtras().getString("id_broadcast_open"));

            startActivity(intent);
            // Calling finish after startActivity removes the splash screen from the back stack, so
            // Back from the next screen does not return here.
            finish();

            return;
        }

        LBUtils.cancelNotification(this);

        // The flag is cleared with a synchronous commit before the player starts, so the next
        // launch goes to MainActivity unless the flag is set again.
        if(Utils.getSharedPreferences(SplashActivity.this).getBoolean("playerOpen", false)) {
            Utils.getSharedPreferencesEditor(SplashActivity.this).putBoolean("playerOpen", false).commit();

            Intent intent = new Intent(SplashActivity.this, PlayerActivity.class);
            // When the stored id or title is missing, the player receives 0 and an empty title.
            intent.putExtra("remote_live_id", Utils.getSharedPreferences(SplashActivity.this).getInt("remote_id", 0));
            intent.putExtra("title", Utils.getSharedPreferences(SplashActivity.this).getString("title", ""));

            startActivity(intent);
            finish();
        } else
            openMainActivity();
    }

    private void openMainActivity(){
        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
        startActivity(intent);
        finish();
    }
}
