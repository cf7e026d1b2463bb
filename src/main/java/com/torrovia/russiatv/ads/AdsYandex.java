/*
 * Shows Yandex interstitials and banners using the block IDs stored under the yandex_adfox key of
 * the model's section map. Each method checks the ID, creates the ad, attaches a listener and
 * starts loading. Results come back later through the listener, which calls the caller's IAdsEvent
 * and sends show and click events to analytics. Yandex is first in AdsMain's fallback chains, so
 * each failure here, including a missing map entry that throws during setup, is reported as
 * onError and hands over to myTarget.
 */
package com.torrovia.russiatv.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.torrovia.russiatv.utils.Analitics;
import com.yandex.mobile.ads.AdEventListener;
import com.yandex.mobile.ads.AdRequest;
import com.yandex.mobile.ads.AdRequestError;
import com.yandex.mobile.ads.AdSize;
import com.yandex.mobile.ads.AdView;
import com.yandex.mobile.ads.InterstitialAd;
import com.yandex.mobile.ads.InterstitialEventListener;

import trikita.log.Log;

public class AdsYandex extends AdsCompany {
    /**
     * Held in a field so the load listener can show it and destroyFullscreen can release it.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    public void showAdsFullscreen(final Context context, final int screen, AdsModel adsModel, final IAdsEvent adsEvent) {
        try {
            // The previous interstitial is destroyed before a new request replaces the field.
            if (mInterstitialAd != null) {
                mInterstitialAd.destroy();
            }

            // A null or empty block ID means this placement is not configured and goes straight to
            // onError.
            if (adsModel.section_id.get(AdsModel.YANDEX).get(AdsModel.FULLSCREEN) == null ||
                    adsModel.section_id.get(AdsModel.YANDEX).get(AdsModel.FULLSCREEN).isEmpty()) {
                adsEvent.onError();
                return;
            }

            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setBlockId(adsModel.section_id.get(AdsModel.YANDEX).get(AdsModel.FULLSCREEN));

            AdRequest interstitialAdRequest = new AdRequest.Builder().build();
            mInterstitialAd.setInterstitialEventListener(new InterstitialEventListener.SimpleInterstitialEventListener() {
                @Override
                public void onInterstitialDismissed() {
                    Log.d("AdsMain onInterstitialDismissed");
                    // After a Yandex success, dismissal is the only place in this class that
                    // clears AdsMain's loading flag, so new fullscreen requests wait until the ad
                    // is closed.
                    AdsMain.isLoadFullScreen = false;
                }

                @Override
                public void onInterstitialFailedToLoad(AdRequestError error) {
                    Log.d("AdsMain onInterstitialFailedToLoad", error.getCode(), error.getDescription());
                    adsEvent.onError();
                }

                @Override
                public void onInterstitialLoaded() {
                    Log.d("AdsMain onInterstitialLoaded");
                    // Loaded ads are shown immediately, and onShow is reported without waiting for
                    // the shown callback; the analytics show event comes later, in
                    // onInterstitialShown.
                    mInterstitialAd.show();
                    adsEvent.onShow();
                }

                @Override
                public void onInterstitialShown() {
                    Log.d("AdsMain onInterstitialShown");
                    Analitics.eventSendAds(context, Analitics.ADVERTISING, "show_fullscreen", screen);
                }

                @Override
                public void onAdClosed() {
                    Log.d("AdsMain onAdClosed");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d("AdsMain onAdLeftApplication");
                    // Leaving the app from the ad is counted as a fullscreen click.
                    Analitics.eventSendAds(context, Analitics.ADVERTISING, "click_fullscreen", screen);
                }

                @Override
                public void onAdOpened() {
                    Log.d("AdsMain onAdOpened");
                }
            });
            mInterstitialAd.loadAd(interstitialAdRequest);
        } catch (Exception e) {
            Log.e(e.getMessage());
            adsEvent.onError();
        }
    }

    @Override
    public void showAdsBanner(final Activity activity, final int screen, View view, AdsModel adsModel, final IAdsEvent adsEvent) {
        // A null container is reported as an error, so the fallback chain goes on.
        if (view == null) {
            adsEvent.onError();
            return;
        }

        try {
            if (adsModel.section_id.get(AdsModel.YANDEX).get(AdsModel.BANNER) == null ||
                    adsModel.section_id.get(AdsModel.YANDEX).get(AdsModel.BANNER).isEmpty()) {
                adsEvent.onError();
                Log.d("AdsMain section_id empty");
                return;
            } else {
                Log.d("section_id", adsModel.section_id.get(AdsModel.YANDEX).get(AdsModel.BANNER));
            }

            // The banner view joins the container before loading, so it stays in the layout even
            // if loading fails.
            AdView bannerView = new AdView(activity);
            ((FrameLayout) view).addView(bannerView);
            bannerView.setBlockId(adsModel.section_id.get(AdsModel.YANDEX).get(AdsModel.BANNER));
            // Requests a fixed 320 by 50 banner whatever the container size.
            bannerView.setAdSize(AdSize.BANNER_320x50);
            bannerView.setAdEventListener(new AdEventListener.SimpleAdEventListener() {
                @Override
                public void onAdFailedToLoad(AdRequestError error) {
                    Log.d("AdsMain onAdFailedToLoad", error.getCode(), error.getDescription());
                    adsEvent.onError();
                }

                @Override
                public void onAdLoaded() {
                    Analitics.eventSendAds(activity, Analitics.ADVERTISING, "show_banner", screen);
                    adsEvent.onShow();
                }

                @Override
                public void onAdLeftApplication() {
                    // Leaving the app from the banner is counted as a banner click.
                    Analitics.eventSendAds(activity, Analitics.ADVERTISING, "click_banner", screen);
                }
            });

            AdRequest bannerAdRequest =  new AdRequest.Builder().build();
            bannerView.loadAd(bannerAdRequest);
        } catch (Exception e) {
            Log.e("AdsMain", e.getMessage());
            adsEvent.onError();
        }
    }

    @Override
    public void destroyFullscreen() {
        if (mInterstitialAd != null) {
            mInterstitialAd.destroy();
        }
    }

}
