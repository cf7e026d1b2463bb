/*
 * Builds the app's start screen and keeps it in step with the network and remote configuration.
 * onCreateView picks a landscape tablet layout with two tabs or a portrait phone layout with three
 * cube-animated pages, then calls loadData. loadData fetches the live list, splits it between the
 * ListEfir and ListTrans views and acts once on the requested screen and live id. getVGTRData
 * waits for remote config, then sets up ads and the promotional banner. A Connect listener reloads
 * data on reconnect and blocks the phone pager on disconnect; onResume and onPause forward to it.
 */
package com.torrovia.russiatv.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.squareup.picasso.Picasso;
import com.torrovia.russiatv.ListEfir;
import com.torrovia.russiatv.ListTrans;
import com.torrovia.russiatv.MyApplication;
import com.torrovia.russiatv.OnListener;
import com.torrovia.russiatv.PlayerActivity;
import com.torrovia.russiatv.R;
import com.torrovia.russiatv.adapter.MainAdapter;
import com.torrovia.russiatv.adapter.TabAdapter;
import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.ads.AdsModel;
import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.api.RequestToApi;
import com.torrovia.russiatv.api.TorroviaApi;
import com.torrovia.russiatv.api.TorroviaModel;
import com.torrovia.russiatv.utils.AlertMessage;
import com.torrovia.russiatv.utils.Analitics;
import com.torrovia.russiatv.utils.Connect;
import com.torrovia.russiatv.utils.CustomViewPager;
import com.torrovia.russiatv.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import trikita.log.Log;

/**
 * The lint suppression is needed because of the two-argument constructor. When Android recreates
 * the fragment it uses the no-argument one, so screen stays "" and live_id stays "0", and no deep
 * link is handled.
 */
@SuppressLint("ValidFragment")
public class MainFragment extends Fragment {
    private final static String MAIN = "main";
    /**
     * Values the screen field is compared with. Tablet and phone map them to different tab or page
     * indices, and LIVE and CHANNEL also trigger opening the player in loadData.
     */
    private final static String LIVE = "live", CHANNEL = "channel", TRANSLATION = "translation", TV = "tv";

    private Context mContext;
    /**
     * Shortest screen side in density-independent pixels, computed once in onCreateView and used
     * only to pick a banner image size.
     */
    private int sm;
    /**
     * Only assigned in the phone layout; on tablets it stays null, which is why the connection
     * callbacks check it before use.
     */
    private CustomViewPager viewPager;
    private Connect connect;

    private ListEfir listEfir = null;
    private ListTrans listTrans = null;
    /**
     * screen is cleared to null by loadData after the first successful load, so a deep link is
     * acted on only once, even if data is reloaded later on reconnect.
     */
    private String screen = "", live_id = "0";
    private View rootView, splashView, banner;
    private AlertDialog.Builder builder;
    /**
     * Guards the connection error dialog; see the comments on its button and cancel listeners.
     */
    private boolean show;

    public MainFragment(){}

    /**
     * Carries a requested start screen and a live id, as a string, from the caller. Both are read
     * in onCreateView and in loadData.
     */
    public MainFragment(String screen, String live_id) {
        this.screen = screen;
        this.live_id = live_id;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView (inflater, container, savedInstanceState);

        // The application context is kept so API calls, analytics and preferences do not hold on
        // to the activity.
        mContext = getActivity().getApplicationContext();
        rootView = inflater.inflate(R.layout.fragment_main, container, false);
        splashView = rootView.findViewById(R.id.splash);

        if (!FirebaseApp.getApps(mContext).isEmpty()) {
            FirebaseInstanceId.getInstance().getToken();
        }

        final DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        final float scale =  getActivity().getResources ().getDisplayMetrics ().density;
        // Example: 1080x1920 pixels at density 3.0 gives min 1080, then 1080 / 3 = 360 dp, which
        // selects banner index 1 on a phone.
        sm = (dm.widthPixels < dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
        sm = (int)(sm / scale);

        // If remote config has already arrived, data is fetched right away. Otherwise a callback
        // is registered and it fetches later on the UI thread, skipping the fetch if the fragment
        // has been detached by then.
        if (((MyApplication)getActivity().getApplication()).isLoadFirebaseRemoteConfig){
            Log.d("isLoadFirebaseRemoteConfig true");
            getVGTRData();
        }
        else {
            ((MyApplication)getActivity().getApplication()).setOnRemoteConfig(new MyApplication.RemoteConfig() {
                @Override
                public void onRemoteConfig() {
                    if (getActivity() == null)return;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("onRemoteConfig true");
                            getVGTRData();
                        }
                    });
                }
            });
        }

        // The inflated layout decides the device mode: only the tablet variant of fragment_main
        // contains tab_layout. Everything below, including which pager field exists, depends on
        // this check.
        if(rootView.findViewById(R.id.tab_layout) != null){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            Analitics.orientation = Analitics.TABLET;
            Analitics.eventSend(mContext, Analitics.START, MAIN);
            final TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);
            TabLayout.Tab tab1 = tabLayout.newTab().setText("Телеканалы");
            tabLayout.addTab(tab1);
            TabLayout.Tab tab2 = tabLayout.newTab().setText("Трансляции");
            tabLayout.addTab(tab2);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
            final LayoutInflater lInflater = LayoutInflater.from(getActivity());
            List<View> list = new ArrayList<>();
            View efir = lInflater.inflate(R.layout.tab_efir, null);
            listEfir = new ListEfir(getActivity(), efir);
            list.add(efir);
            View trans = lInflater.inflate(R.layout.tab_trans, null);
            listTrans = new ListTrans(getActivity(), trans);
            list.add(trans);
            final ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
            TabAdapter adapter = new TabAdapter(list);
            viewPager.setAdapter(adapter);
            // The pager and the tabs are wired both ways: swiping updates the tab, and selecting a
            // tab moves the pager and logs which screen opened.
            viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
            tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    viewPager.setCurrentItem(tab.getPosition());
                    if(tab.getPosition() == 0) {
                        Analitics.eventSend(mContext,Analitics.OPEN_SCREEN,Analitics.EFIR);
                    } else {
                        Analitics.eventSend(mContext,Analitics.OPEN_SCREEN,Analitics.TRANS);
                    }
                }
                @Override
                public void onTabUnselected(TabLayout.Tab tab) {}
                @Override
                public void onTabReselected(TabLayout.Tab tab) {}
            });

            // Broadcast-type screens open the second tab; every other value, null included, leaves
            // the first tab.
            if (screen != null && (screen.equals(TRANSLATION) || screen.equals(LIVE))){
                tabLayout.getTabAt(1).select();}
            else if (screen != null && (screen.equals(TV) || screen.equals(CHANNEL)))
                tabLayout.getTabAt(0).select();
            else
                tabLayout.getTabAt(0).select();
            // Reports the tab that is selected after the deep-link choice, including the default
            // first tab.
            Analitics.eventSend(mContext, Analitics.OPEN_SCREEN, tabLayout.getSelectedTabPosition() == 0 ? Analitics.EFIR : Analitics.TRANS);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Analitics.orientation = Analitics.PHONE;
            Analitics.eventSend(mContext, Analitics.START, MAIN);
            LayoutInflater lInflater = LayoutInflater.from(getActivity());
            List<View> list = new ArrayList<>();
            View efir = lInflater.inflate(R.layout.activity_efir, null);
            listEfir = new ListEfir(getActivity(), efir);
            list.add(efir);
            // Phone page order is 0 channels, 1 central menu, 2 broadcasts. The menu buttons, the
            // banner lookup in getVGTRData and the disconnect handler all rely on these indices.
            View main = lInflater.inflate(R.layout.main, null);
            list.add(main);
            View trans = lInflater.inflate(R.layout.activity_trans, null);
            listTrans = new ListTrans(getActivity(), trans);
            list.add(trans);
            viewPager = (CustomViewPager) rootView.findViewById(R.id.view_pager);
            MainAdapter adapter = new MainAdapter(getActivity(), list, viewPager);
            viewPager.setPageTransformer(true, new CubeOutTransformer());
            viewPager.setActivity(getActivity());
            viewPager.setAdapter(adapter);
            // A limit of 2 keeps all three pages alive from any position. This keeps the main
            // page, and its banner view, available to getVGTRData whichever page is shown.
            viewPager.setOffscreenPageLimit(2);

            // MAIN, null, an empty string and unknown values all open the central page.
            // TRANSLATION and LIVE open the broadcasts page, and TV and CHANNEL open the channels
            // page.
            if (screen != null && screen.equals(MAIN))
                viewPager.setCurrentItem(1);
            else if (screen != null && (screen.equals(TRANSLATION) || screen.equals(LIVE)))
                viewPager.setCurrentItem(2);
            else if (screen != null && (screen.equals(TV) || screen.equals(CHANNEL)))
                viewPager.setCurrentItem(0);
            else
                viewPager.setCurrentItem(1);

            main.findViewById(R.id.btn_trans).setOnClickListener(clickBtn);
            main.findViewById(R.id.btn_efir).setOnClickListener(clickBtn);
        }

        // The first load runs on every view creation; later loads come only from the onConnect
        // callback.
        loadData();

        // The flag defaults to true, so the install event is sent on the very first run only.
        // commit writes the flag synchronously before the event goes out.
        if (Utils.getSharedPreferences(mContext).getBoolean("FirstRun", true)) {
            Utils.getSharedPreferencesEditor(mContext).putBoolean("FirstRun", false).commit();
            Analitics.eventSend(mContext, Analitics.INSTALL, new Date().toGMTString());
        }

        // Обработчик нажатия на диалог ошибки интернет соединения
        builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("").setMessage(R.string.message_error_need_internet)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // show stops onDisconnect from stacking dialogs. It is reset when OK is
                        // pressed or the dialog is cancelled.
                        show = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        show = false;
                    }
                });

        connect = new Connect(mContext);
        // Callbacks may come from another thread, so each one checks that the fragment is still
        // attached and then moves its work onto the UI thread.
        connect.addListener(new OnListener() {
            @Override
            public void onConnect() {
                try {
                    if (getActivity() == null)return;
                } catch (Exception e) {}
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // On reconnect the list is fetched again and swiping is unlocked, which
                        // reverses what onDisconnect did.
                        loadData();
                        if (viewPager != null)viewPager.setPagingEnabled(true);
                    }
                });
            }

            @Override
            public void onDisconnect() {
                try {
                    if (getActivity() == null)return;
                } catch (Exception e) {}
                getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // show() throws BadTokenException if the activity window is gone; in that
                        // case the rest of this block is skipped too.
                        try {
                            if (!show) {
                                show = true;
                                builder.show();
                            }
                            listEfir.disconect();
                            listTrans.disconect();
                            if (viewPager != null) {
                                viewPager.setPagingEnabled(false);
                                // While offline the phone pager is locked on the central menu
                                // page, and the buttons there only show the error dialog.
                                viewPager.setCurrentItem(1);
                            }
                        } catch (WindowManager.BadTokenException e){}
                    }
                });
            }
        });

        return rootView;
    }

    /**
     * Handles the two phone menu buttons. When offline it only shows the error dialog and leaves
     * the page unchanged, without setting the show flag. When online it passes scroll factor 5 to
     * the custom pager and jumps to the matching end page.
     */
    View.OnClickListener clickBtn = new View.OnClickListener() {
        public void onClick(View v) {
            if (!Utils.isOnline(mContext)) {
                builder.show();
                return;
            }
            switch (v.getId()) {
                case R.id.btn_efir:
                    viewPager.setScrollDurationFactor(5);
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.btn_trans:
                    viewPager.setScrollDurationFactor(5);
                    viewPager.setCurrentItem(2);
                    break;
            }
        }
    };

    /**
     * Called only once remote config is available. Ads are initialised from the API model first;
     * after that the app's own banner is configured.
     */
    private void getVGTRData(){
        TorroviaApi.getData(mContext, new TorroviaApi.OnCompliteLoad() {

            @Override
            public void compliteLoad(TorroviaModel model) {
                AdsMain.init(model);
                AdsMain.showFullscreen(getActivity(), AdsModel.START_SCREEN);
                AdsMain.showBanner(getActivity(), AdsModel.START_SCREEN);

                // When the ad model reports a banner for the start screen the app's own banner is
                // left untouched and none of the code below runs.
                if (model.adsModel.showBanner.get(AdsModel.START_SCREEN)){
                    return;
                }
                try {
                    String img;
                    // Image choice by size: tablets use index 3 below 960 dp and index 4
                    // otherwise. Phones use 0 below 360, 1 from 360 to 399, and 2 from 400 up. For
                    // example, 600 dp on a tablet picks index 3.
                    if(rootView.findViewById(R.id.tab_layout) != null) {
                        banner = rootView.findViewById(R.id.banner);
                        img = (sm < 960)? model.banner.get(3) : model.banner.get(4);
                    } else {
                        // On phones the banner is on the central page, taken from the adapter, not
                        // from the root view.
                        banner = ((MainAdapter) viewPager.getAdapter()).getPage(1).findViewById(R.id.banner);
                        img = (sm < 360)? model.banner.get(0) : (sm < 400)? model.banner.get(1) : model.banner.get(2);
                    }
                    // show_banner false hides the banner and skips loading the image and wiring
                    // its click handlers.
                    if (!model.show_banner) {
                        banner.setVisibility(View.GONE);
                        return;
                    }
                    banner.setVisibility(View.VISIBLE);

                    ImageView imgV = (ImageView) banner.findViewById(R.id.banner_img);
                    Picasso.with(mContext)
                            .load(img)
                            .into(imgV);
                    View button_close = banner.findViewById(R.id.banner_close);
                    // close_banner only decides whether the close control is visible. Its click
                    // handler is attached either way and hides the whole banner.
                    if (model.close_banner)
                        button_close.setVisibility(View.VISIBLE);
                    else
                        button_close.setVisibility(View.GONE);
                    button_close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            banner.setVisibility(View.GONE);
                        }
                    });
                    // A tap logs an analytics event, then opens the model's Android link with
                    // ACTION_VIEW.
                    imgV.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analitics.eventSend(mContext,"openBannerAndr","");
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(model.banner_external_link_android));
                            startActivity(browserIntent);
                        }
                    });
                    // When width alignment is off, the banner frame is set to wrap its content
                    // instead of the width set in its layout.
                    if (!model.banner_width_align) {
                        FrameLayout layout = (FrameLayout) banner.findViewById(R.id.frame_layout);
                        ViewGroup.LayoutParams params = layout.getLayoutParams();
                        params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
                        layout.setLayoutParams(params);
                    }
                } catch (Exception e) {
                    Log.e(e);
                }
            }
        });
    };

    private void loadData(){
        new RequestToApi().getList(mContext, new RequestToApi.OnCompliteLoad(){
            @Override
            public void compliteLoad(List<LiveData> list) {
                // The splash covers the screen until the first list arrives.
                splashView.setVisibility(View.GONE);
                List<LiveData> listChanel = new ArrayList<>();
                List<LiveData> listTrans = new ArrayList<>();
                LiveData liveData = null;

                for (LiveData data : list){
                    try {
                        // live_id is parsed again for each item. A non-numeric or null id throws,
                        // the exception is swallowed, and liveData stays null, so no item matches.
                        if (Integer.valueOf(live_id) == data.idLive) {
                            liveData = data;
                        }
                    }catch (Exception e){}
                    // Each item goes into exactly one of the two lists, based on isChannel.
                    if (data.isChannel)
                        listChanel.add(data);
                    if (!data.isChannel)
                        listTrans.add(data);
                }

                if (screen != null) {
                    // A matched item opens the player only if it is currently live; a matched item
                    // that is not live does nothing. The messages below are shown only when no
                    // item matched for CHANNEL or LIVE.
                    if ((screen.equals(LIVE) || screen.equals(CHANNEL)) && liveData != null) {
                        if (liveData.isLive) {
                            try {
                                // NEW_TASK is set because the intent is started with an
                                // application context; a NullPointerException, for example from a
                                // detached fragment, is ignored.
                                Intent i = new Intent(getActivity().getApplicationContext(), PlayerActivity.class);
                                i.putExtra("remote_live_id", liveData.idLive);
                                i.putExtra("title", liveData.name);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }catch (NullPointerException e){}
                        }
                    } else {
                        if (screen.equals(CHANNEL))
                            new AlertMessage(getActivity(), "Данный канал в настоящее время недоступен");
                        if (screen.equals(LIVE))
                            new AlertMessage(getActivity(), "Трансляция завершена");
                    }
                    screen = null;
                }
                listEfir.update(listChanel);
                // The outer class has to be named here because the local list named listTrans
                // hides the field.
                MainFragment.this.listTrans.update(listTrans);
            }
            @Override
            public void error(String s) {
                Log.d(s);
                // API errors are only logged and shown to the user. The splash stays visible and
                // the lists keep their previous contents.
                new AlertMessage(getActivity(), s);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // connect is created in onCreateView, which the fragment lifecycle always runs before
        // onResume. Its listening state follows the fragment between resume and pause.
        connect.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        connect.onPause();
    }
}
