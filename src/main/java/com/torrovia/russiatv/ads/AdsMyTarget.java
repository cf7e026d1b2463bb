/*
 * Shows myTarget interstitials and banners using numeric slot IDs stored under the myTarget key of
 * the model's section map. Each method checks the ID, parses it as an integer, creates the ad with
 * a listener and starts loading. The listener later calls the caller's IAdsEvent and sends show
 * and click events to analytics. Setup exceptions, such as a missing entry or an ID that is not a
 * number, are caught and reported as onError.
 */
package com.torrovia.russiatv.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.my.target.ads.InterstitialAd;
import com.my.target.ads.MyTargetView;
import com.torrovia.russiatv.utils.Analitics;

import trikita.log.Log;

public class AdsMyTarget extends AdsCompany {
    /**
     * The current interstitial; it is destroyed before a new one is made and by destroyFullscreen.
     */
    private InterstitialAd ad;

    @Override
    public void showAdsFullscreen(final Context context, final int screen, AdsModel adsModel, final IAdsEvent adsEvent) {
        try {
            // The earlier interstitial is released before the field is replaced, so only one is
            // held at a time.
            if (ad != null) {
                ad.destroy();
            }
            if (adsModel.section_id.get(AdsModel.MYTARGET).get(AdsModel.FULLSCREEN) == null ||
                    adsModel.section_id.get(AdsModel.MYTARGET).get(AdsModel.FULLSCREEN).isEmpty()) {
                adsEvent.onError();
                return;
            }

            // Integer.valueOf throws NumberFormatException for a non-numeric ID, which the catch
            // below turns into onError.
            ad = new InterstitialAd(Integer.valueOf(adsModel.section_id.get(AdsModel.MYTARGET).get(AdsModel.FULLSCREEN)), context);

            ad.setListener(new InterstitialAd.InterstitialAdListener() {
                @Override
                public void onLoad(InterstitialAd ad) {
                    // The ad is shown as soon as it loads, and onShow is reported at once, before
                    // the user closes it.
                    ad.show();
                    adsEvent.onShow();
                    Analitics.eventSendAds(context, Analitics.ADVERTISING, "show_fullscreen", screen);
                }

                @Override
                public void onNoAd(String reason, InterstitialAd ad) {
                    adsEvent.onError();
                }

                @Override
                public void onClick(InterstitialAd interstitialAd) {
                    Analitics.eventSendAds(context, Analitics.ADVERTISING, "click_fullscreen", screen);
                }

                @Override
                public void onDismiss(InterstitialAd interstitialAd) {
                    // After a myTarget success, closing the ad is what clears AdsMain's loading
                    // flag.
                    AdsMain.isLoadFullScreen = false;
                }

                @Override
                public void onDisplay(InterstitialAd interstitialAd) {

                }

                @Override
                public void onVideoCompleted(InterstitialAd interstitialAd) {

                }
            });
            ad.load();
        } catch (Exception e) {
            Log.e(e.getMessage());
            adsEvent.onError();
        }

    }


    @Override
    public void showAdsBanner(final Activity activity, final int screen, View view, AdsModel adsModel, final IAdsEvent adsEvent) {
        if (view == null) {
            adsEvent.onError();
            return;
        }
        try {
            if (adsModel.section_id.get(AdsModel.MYTARGET).get(AdsModel.BANNER) == null ||
                    adsModel.section_id.get(AdsModel.MYTARGET).get(AdsModel.BANNER).isEmpty()) {
                adsEvent.onError();
                return;
            }

            MyTargetView targetView = new MyTargetView(activity);
            ((FrameLayout) view).addView(targetView);
            // Initialised with the parsed slot ID before the listener is set and load is called.
            targetView.init(Integer.valueOf(adsModel.section_id.get(AdsModel.MYTARGET).get(AdsModel.BANNER)), 0, false);
            targetView.setListener(new MyTargetView.MyTargetViewListener() {
                @Override
                public void onLoad(MyTargetView myTargetView) {
                    // start begins showing the loaded banner; onShow follows so AdsMain records
                    // the screen.
                    myTargetView.start();

                    adsEvent.onShow();
                    Analitics.eventSendAds(activity, Analitics.ADVERTISING, "show_banner", screen);
                }

                @Override
                public void onNoAd(String s, MyTargetView myTargetView) {
                    // The empty banner is released; the next show empties the container.
                    myTargetView.destroy();
                    adsEvent.onError();
                }

                @Override
                public void onClick(MyTargetView myTargetView) {
                    Analitics.eventSendAds(activity, Analitics.ADVERTISING, "click_banner", screen);
                }
            });
            targetView.load();
        } catch (Exception e) {
            Log.e(e.getMessage());
            adsEvent.onError();
        }
    }

    @Override
    public void destroyFullscreen() {
        if (ad!=null) {
            ad.destroy();
        }
    }
}
