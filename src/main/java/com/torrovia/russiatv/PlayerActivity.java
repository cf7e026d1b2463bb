/*
 * Plays a live stream in an LBVideoPlayerView, optionally after an IMA video ad, and reports
 * viewing to an audience counter. When yandex_tag is non-empty, an identifier from getEid3 is
 * fetched in the background and appended to it to form the first ad request. An ad error triggers
 * one fallback request with adTag2; a later error, or the end of the ad, starts the content. On
 * each resume the stream's plugin configuration is downloaded, and a bigtv entry starts a timer
 * that sends a counter request every 30 seconds.
 */
package com.torrovia.russiatv;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.torrovia.russiatv.ads.AdsMain;
import com.torrovia.russiatv.ads.AdsModel;
import com.torrovia.russiatv.utils.Utils;

import java.io.IOException;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.selrevio.LBUtils;
import ru.selrevio.LBVideoPlayerView;

import trikita.log.Log;

public class PlayerActivity extends AActivityPlayer implements AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {
    private static final String MEDIASCOPE = "MEDIASCOPE";
    public static boolean isPlayerEnable; // переменная состояния PlayerActivity
    public static Activity mActivity; // активити в которой сейчас находимя player
    private LBVideoPlayerView videoView;
    private Timer timer;
    private ViewGroup mAdUiContainer;
    // Factory class for creating SDK objects.
    private ImaSdkFactory mSdkFactory;
    // The AdsLoader instance exposes the requestAds method.
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    /**
     * True from CONTENT_PAUSE_REQUESTED until CONTENT_RESUME_REQUESTED. The lifecycle methods
     * check it together with mAdsManager to decide whether to pause and resume the ad or the
     * video.
     */
    private boolean mIsAdDisplayed;
    private String brandId;
    private String adTag1;// тэг рекламы
    private String adTag2;
    private String yandex_tag;// тэг рекламы
    private ParamsMediascope paramsMediascope;
    /**
     * Height of the system navigation bar in pixels, or 0 when that platform dimension is not
     * found. It is used as bottom padding so the banner and the ad UI sit above the bar.
     */
    private int heightbar;
    private View progressLoadAds;
    /**
     * Both values are worked out once and cached for this activity instance.
     */
    private String deviceId = null, advertisingID = null;
    /**
     * Makes sure the adTag2 fallback is requested at most once per activity.
     */
    private boolean fallbackAdRequested;
    private int idForMediascope;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AdsMain.destroyFullscreen();

        isPlayerEnable = true;
        setContentView(R.layout.activity_player);
        videoView = findViewById(R.id.videoView);
        mAdUiContainer = findViewById(R.id.adUiContainer);
        progressLoadAds = findViewById(R.id.progressLoadAds);

        yandex_tag = Utils.getSharedPreferences(this).getString("yandex_tag", "");
        adTag1 = Utils.getSharedPreferences(this).getString("ad_tag_1", "");
        adTag2 = Utils.getSharedPreferences(this).getString("ad_tag_2", "");
        
        videoView.setActivity(this);
        LBUtils.cancelNotification(this);

        AdsMain.showBanner(this, AdsModel.VIDEO_SCREEN);
        Resources resources = getResources();
        // Looks up the platform's own navigation_bar_height dimension by name. A result of 0 means
        // it is absent, and heightbar stays 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            heightbar = resources.getDimensionPixelSize(resourceId);
        }
        findViewById(R.id.ads).setPadding(0,0,0,heightbar);
        mAdUiContainer.setPadding(0,0,0, heightbar);
        // The banner is hidden in landscape and shown in portrait, here and again in
        // onConfigurationChanged.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.ads).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ads).setVisibility(View.VISIBLE);
        }

        mSdkFactory = ImaSdkFactory.getInstance();

        ImaSdkSettings imaSdkSettings = mSdkFactory.createImaSdkSettings();
        imaSdkSettings.setLanguage("ru");


        mAdsLoader = mSdkFactory.createAdsLoader(this, imaSdkSettings);

        // Add listeners for when ads are loaded and for errors.
        mAdsLoader.addAdErrorListener(this);
        // Ad loading is asynchronous. requestAds returns at once; success arrives here and failure
        // goes to onAdError. The manager is initialized here, but ad playback starts only when its
        // LOADED event reaches onAdEvent.
        mAdsLoader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
                // Ads were successfully loaded, so get the AdsManager instance. AdsManager has
                // events for ad playback and errors.
                mAdsManager = adsManagerLoadedEvent.getAdsManager();
                // Attach event and error event listeners.
                mAdsManager.addAdErrorListener(PlayerActivity.this);
                mAdsManager.addAdEventListener(PlayerActivity.this);
                mAdsManager.init();
            }
        });

    }

    @Override
    protected void videoPathFilm(String path) {
        Log.d("videoPathFilm", path);
        videoView.setVideoURL(path);
        videoView.setTitle(title);
        videoView.onClickBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // With no yandex tag, no ad is requested at all and the content starts at once, even if
        // adTag2 is set.
        if (!yandex_tag.isEmpty()) {

            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... voids) {
                    // getEid3 runs in doInBackground, off the main thread. The ad request is built
                    // in onPostExecute, back on the main thread where the views are changed.
                    String eid = getEid3();
                    Log.d("Eid3", eid);
                    return eid;
                }

                @Override
                protected void onPostExecute(String eid) {
                    // Every "puid3=" is removed from the tag before the identifier is appended,
                    // and the stripped tag is stored back into the field. For example, a tag
                    // ending in "&puid3=" with identifier "42" gives a URL ending in "&42".
                    yandex_tag = yandex_tag.replace("puid3=", "");
                    Log.d("Eid3", yandex_tag+eid);
                    requestAds(yandex_tag+eid);
                }
            }.execute();

        } else {
            videoView.play();
            progressLoadAds.setVisibility(View.GONE);
            mAdUiContainer.setVisibility(View.GONE);
        }
        if (mAdsLoader != null) mAdsLoader.contentComplete();

    }

    private void requestAds(String adTagUrl) {
        Log.d("requestAds adTagUrl", adTagUrl);
        progressLoadAds.setVisibility(View.VISIBLE);
        AdDisplayContainer adDisplayContainer = mSdkFactory.createAdDisplayContainer();
        adDisplayContainer.setAdContainer(mAdUiContainer);
        // Create the ads request.
        AdsRequest request = mSdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);

        request.setContentProgressProvider(new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // The SDK polls this for the content position. While an ad plays, or before the
                // stream reports a positive duration, it gets VIDEO_TIME_NOT_READY instead of a
                // position.
                if (mIsAdDisplayed || videoView == null || videoView.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(videoView.getCurrentPosition(),
                        videoView.getDuration());
            }
        });
        mAdsLoader.requestAds(request);
    }

    @Override
    public void onAdEvent(AdEvent adEvent) {
        switch (adEvent.getType()) {
            case LOADED:
                // AdEventType.LOADED will be fired when ads are ready to be played.
                // AdsManager.start() begins ad playback. This method is ignored for VMAP or
                // ad rules playlists, as the SDK will automatically start executing the
                // playlist.
                Log.i("Event: LOADED");
                // start is called only on LOADED, and the loading indicator is hidden once the ad
                // begins to play.
                mAdsManager.start();
                progressLoadAds.setVisibility(View.GONE);
                break;
            case CONTENT_PAUSE_REQUESTED:
                // AdEventType.CONTENT_PAUSE_REQUESTED is fired immediately before a video
                // ad is played.
                Log.i("Event: CONTENT_PAUSE_REQUESTED");
                mIsAdDisplayed = true;
                videoView.pause();
                break;
            case CONTENT_RESUME_REQUESTED:
                // AdEventType.CONTENT_RESUME_REQUESTED is fired when the ad is completed
                // and you should start playing your content.
                Log.i("Event: CONTENT_RESUME_REQUESTED");
                mIsAdDisplayed = false;
                videoView.play();
                progressLoadAds.setVisibility(View.GONE);
                mAdUiContainer.setVisibility(View.GONE);
                break;

            case ALL_ADS_COMPLETED:

                Log.i("Event: ALL_ADS_COMPLETED");


                mAdUiContainer.setVisibility(View.GONE);

                progressLoadAds.setVisibility(View.GONE);
                // The manager is destroyed and cleared, so onResume and onPause go back to
                // controlling the video.
                if (mAdsManager != null) {
                    mAdsManager.destroy();
                    mAdsManager = null;
                }
                break;
            default:
                break;
        }
    }

    private void makeToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        // Handle the error logging.
        Log.e("Event: Ad Error: " + adErrorEvent.getError().getMessage());

        // Worked case: the first request with the yandex tag fails, so adTag2 is requested and the
        // flag is set. If that request fails too, this branch is skipped and the content starts
        // without an ad.
        if (!fallbackAdRequested && !adTag2.isEmpty()) {
            requestAds(adTag2);
            fallbackAdRequested = true;
        } else {
            videoView.play();
            progressLoadAds.setVisibility(View.GONE);
            mAdUiContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isPlayerEnable = true;
        mActivity = this;

        // An ad cut off by leaving the screen resumes where it stopped. Otherwise the video
        // resumes with its controls shown.
        if (mAdsManager != null && mIsAdDisplayed) {
            mAdsManager.resume();
        } else {
            videoView.onResume();
            videoView.showControls();

        }
        // The plugin configuration is fetched again on every resume. startMediaScope creates its
        // timer only once, so repeated resumes do not add more timers.
        getBigtvModel();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAdsManager != null && mIsAdDisplayed) {
            mAdsManager.pause();
        } else {
            videoView.pause();
        }
    }

    @Override
    public void onStop() {
        isPlayerEnable = false;
        mActivity = null;
        super.onStop();
        videoView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        videoView.destroy();
        // Cancelling stops the periodic counter requests, whose thread would otherwise outlive the
        // activity.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        videoView.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById(R.id.ads).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ads).setVisibility(View.VISIBLE);
        }
    }

    private void getBigtvModel() {
        // remote_live_id comes from the superclass. The request skips the cache, so each resume
        // gets current data.
        String url = "http://player.tvstream.example/iframe/datalive/id/" + remote_live_id;
        Ion.with(this).load(url)
                .userAgent("mobile-russiatv1-android")
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A failed request leaves result null. In that case nothing changes and no
                        // timer starts.
                        if (result != null) {
                            try {
                                JSONObject jObject = new JSONObject(result.getResult());
                                JSONArray jArray = jObject.getJSONObject("data").getJSONArray("plugins");
                                // Every plugin named bigtv replaces paramsMediascope, so the last
                                // one wins. When none is present, the earlier value is kept.
                                for (int i = 0; i < jArray.length(); i++) {
                                    String name = jArray.getJSONObject(i).getString("name");
                                    if (name.equals("bigtv")) {
                                        JSONObject jsonObject = jArray.getJSONObject(i).getJSONObject("params");
                                        paramsMediascope = new ParamsMediascope();
                                        paramsMediascope.tnsAccount = jsonObject.getString("tnsAccount");
                                        paramsMediascope.tmsec = jsonObject.getString("tmsec");
                                        paramsMediascope.catid = jsonObject.getInt("catid");
                                        paramsMediascope.vcid = jsonObject.getInt("vcid");
                                    }
                                }
                            } catch (JSONException e1) {
                                // A missing key or a malformed body clears the parameters.
                                // startMediaScope then returns without starting a timer, while a
                                // timer that is already running keeps reading the field.
                                paramsMediascope = null;
                                Log.d(e1);
                            }
                            startMediaScope();
                        }
                    }
                });
    }

    public void startMediaScope() {
        if (paramsMediascope == null) return;
        if (timer == null) {
            timer = new Timer();
            // The first tick runs at once and then every 30 seconds on the Timer's own background
            // thread. The blocking advertising ID lookup also happens on that thread.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (PlayerActivity.this == null) {
                        timer.cancel();
                        timer = null;
                        return;
                    }
                    // The whole tick is wrapped so that any exception, including one from reading
                    // paramsMediascope or the identifiers, is swallowed. An uncaught exception in
                    // a TimerTask would end the Timer and stop all later ticks.
                    try {
                        // fts is the playback position in whole seconds, and vts is the current
                        // Unix time in seconds. For example, a position of 95500 ms gives fts 95.
                        int fts = videoView.getCurrentPosition() / 1000;
                        String url = "http://www.tns-counter.ru/V13a**catid:"
                                + paramsMediascope.catid + ":vcid:"
                                + paramsMediascope.vcid + ":vcver:0:fts:"
                                + fts + ":vts:" + new Date().getTime() / 1000
                                + ":evtp:1:dvtp:3:adid:" + getDeviceId_2() + ":advid:" + getAdvertisingID() +
                                ":app:com.torrovia.russiatv1**" +
                                paramsMediascope.tnsAccount +
                                "/ru/UTF-8/tmsec=" + paramsMediascope.tmsec +
                                "/";
                        // The response is ignored, so each request is fire-and-forget.
                        Ion.with(getApplicationContext()).load(url)
                                .asString()
                                .withResponse()
                                .setCallback(new FutureCallback<Response<String>>() {
                                    @Override
                                    public void onCompleted(Exception e, Response<String> result) {
                                    }
                                });
                    } catch (Exception e) {

                    }
                }
            }, 0, 30 * 1000);
        }
    }

    /**
     * Holds the four values read from the bigtv plugin's params object: two strings, plus the
     * catid and vcid integers placed in the counter URL.
     */
    class ParamsMediascope {
        public String tnsAccount;
        public String tmsec;
        public int catid, vcid;
    }

    /**
     * Returns ANDROID_ID, treating an empty value or the one listed value as missing, and uses a
     * random UUID in that case. The result is cached in deviceId, so it stays the same across
     * ticks of this activity, but a new activity instance may produce a different random UUID.
     */
    private String getDeviceId_2() {
        if (deviceId != null) {
            return deviceId;
        }
        try {
            deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            // 9774d56d682e549c known bug
            if (TextUtils.isEmpty(deviceId) || "9774d56d682e549c".equals(deviceId)) {
                deviceId = null;
            }
        } catch (Exception e) {
            deviceId = null;
        }

        if (deviceId == null) {
            // fallback
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    /**
     * Получить Google PlayServices ID (advertising id)
     */
    @Override
    protected String getAdvertisingID() {
        if (advertisingID != null) {
            return advertisingID;
        }

        AdvertisingIdClient.Info adInfo = null;
        try {
            // This call blocks, so it must not run on the main thread; here it is reached from the
            // timer thread.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this);
            //Check if user has opted out of tracking
            final boolean limitAdTracking = adInfo.isLimitAdTrackingEnabled();
            // When the user limits ad tracking, a fixed placeholder is returned and nothing is
            // cached, so the next call queries again.
            if (limitAdTracking) {
                return "00000000-0000-0000-0000-000000000000";
            }

        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        // After any of the caught errors, adInfo stays null and advertisingID remains null. Null
        // is then returned and the lookup is tried again on the next call. A successful ID is
        // cached in the field.
        if (adInfo != null) {
            advertisingID = adInfo.getId();
        }
        return advertisingID;
    }


}
