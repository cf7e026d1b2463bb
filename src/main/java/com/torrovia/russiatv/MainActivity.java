/*
 * Sets up the main screen. On creation it starts crash reporting and analytics, gives its fragment
 * manager and itself to FragmentController, and shows a MainFragment, passing push-notification
 * extras when the launch intent has any. The static isMainEnable and mActivity fields tell other
 * code whether this activity is running. onResume opens PlayerActivity once when a stored
 * playerOpen flag asks for it.
 */
package com.torrovia.russiatv;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.fragment.MainFragment;
import com.torrovia.russiatv.utils.FragmentController;
import com.torrovia.russiatv.utils.Utils;

import io.fabric.sdk.android.Fabric;

import trikita.log.Log;

public class MainActivity extends AppCompatActivity {

    public static boolean isMainEnable = false;
    public static MainActivity mActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_main);
        isMainEnable = true;
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        // Both static fields are set before the first newFragment call, so the controller has a
        // manager and an activity in place when it runs.
        FragmentController.fragmentManager = getSupportFragmentManager();
        FragmentController.activity = this;

        //обработка пушей
        Intent intent = getIntent();
        // Any extras at all select this branch. A missing key makes getString return null, so
        // MainFragment may get null for either value.
        if(intent.getExtras()!=null){
            String screenOpen = intent.getExtras().getString("screen_open");
            String idBroadcastOpen = intent.getExtras().getString("id_broadcast_open");
            FragmentController.newFragment(new MainFragment(screenOpen, idBroadcastOpen),
                    R.layout.fragment_main, false);
        }else {
            FragmentController.newFragment(new MainFragment(), R.layout.fragment_main, false);

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button pops a fragment, and the event still goes to the superclass, whose
            // result is returned.
            FragmentController.backFragmet();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity = this;
        isMainEnable = true;

        if (Utils.getSharedPreferences(this).getBoolean("playerOpen", false)) {
            // The flag is cleared with a synchronous commit before the player starts, so coming
            // back here later does not reopen it. remote_id defaults to 0 and title to an empty
            // string.
            Utils.getSharedPreferencesEditor(this).putBoolean("playerOpen", false).commit();
            Log.d("myexo", "playerOpen true");
            Intent intentPlayer = new Intent(this, PlayerActivity.class);
            intentPlayer.putExtra("remote_live_id", Utils.getSharedPreferences(this).getInt("remote_id", 0));
            intentPlayer.putExtra("title", Utils.getSharedPreferences(this).getString("title", ""));
            startActivity(intentPlayer);
        }
	}

    @Override
    public void onStop() {
        super.onStop();
        isMainEnable = false;
        // mActivity is set only in onResume and cleared here, so it is non-null only from onResume
        // until onStop.
        mActivity = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AdsMain.destroy();
    }
}
