/*
 * Shows interstitials and banners through the Google Mobile Ads publisher classes, using the unit
 * IDs stored under the google key of the model's section map. Both methods read the ID, build the
 * ad, attach a listener and start loading. The result comes back later through the listener, which
 * reports onShow or onError to the caller's IAdsEvent and sends show and click events to
 * analytics. Any exception during setup, including a missing google entry, ends in onError, so
 * AdsMain can move on.
 */
package com.torrovia.russiatv.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.torrovia.russiatv.utils.Analitics;

import trikita.log.Log;

public class AdsGoogle extends AdsCompany {
    /**
     * Kept in a field so the load listener can call show on it once loading finishes; it is
     * replaced on every fullscreen request.
     */
    private PublisherInterstitialAd mPublisherInterstitialAd;

    @Override
    public void showAdsFullscreen(final Context context, final int screen, AdsModel adsModel, final IAdsEvent adsEvent) {
        try {
            // A null or empty ID counts as not configured and is reported at once. If the map has
            // no google entry at all, the first get returns null, the chained call throws, and the
            // catch below reports the error instead.
            if (adsModel.section_id.get(AdsModel.GOOGLE).get(AdsModel.FULLSCREEN) == null ||
                    adsModel.section_id.get(AdsModel.GOOGLE).get(AdsModel.FULLSCREEN).isEmpty()) {
                adsEvent.onError();
                return;
            }

            mPublisherInterstitialAd = new PublisherInterstitialAd(context);
            mPublisherInterstitialAd.setAdUnitId(adsModel.section_id.get(AdsModel.GOOGLE).get(AdsModel.FULLSCREEN));
            mPublisherInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdOpened() {
                    Log.d("Fullscreen onAdOpened");
                    // onShow is sent only when the interstitial actually opens, not when it loads;
                    // AdsMain clears its loading flag in that callback.
                    adsEvent.onShow();
                }

                @Override
                public void onAdLeftApplication() {
                    Log.d("Fullscreen onAdLeftApplication");
                    Analitics.eventSendAds(context, Analitics.ADVERTISING, "click_fullscreen", screen);
                }

                @Override
                public void onAdFailedToLoad(int code) {
                    Log.d("Fullscreen onAdFailedToLoad", code);
                    adsEvent.onError();
                }

                @Override
                public void onAdLoaded() {
                    Log.d("Fullscreen onAdLoaded");
                    // The ad is shown as soon as it is loaded, so the caller never calls show
                    // itself.
                    mPublisherInterstitialAd.show();
                    Analitics.eventSendAds(context, Analitics.ADVERTISING, "show_fullscreen", screen);
                }
            });
            PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
            mPublisherInterstitialAd.loadAd(adRequest);
        } catch (Exception e) {
            Log.e(e.getMessage());
            adsEvent.onError();
        }
    }

    @Override
    public void showAdsBanner(final Activity activity, final int screen, View view, AdsModel adsModel, final IAdsEvent adsEvent) {
        // A null container is reported as an error, like the other failures.
        if (view == null) {
            adsEvent.onError();
            return;
        }
        try {
            if (adsModel.section_id.get(AdsModel.GOOGLE).get(AdsModel.BANNER) == null ||
                    adsModel.section_id.get(AdsModel.GOOGLE).get(AdsModel.BANNER).isEmpty()) {
                adsEvent.onError();
                return;
            }

            // The banner view is added to the container before it loads. The container is cast to
            // FrameLayout, so any other view type throws and is reported as an error.
            final PublisherAdView mPublisherAdView = new PublisherAdView(activity);
            ((FrameLayout) view).addView(mPublisherAdView);
            mPublisherAdView.setAdUnitId(adsModel.section_id.get(AdsModel.GOOGLE).get(AdsModel.BANNER));
            // Only this one standard banner size is requested.
            mPublisherAdView.setAdSizes(AdSize.BANNER);
            PublisherAdRequest publisherAdRequest = new PublisherAdRequest.Builder().build();
            mPublisherAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d("banner onAdLoaded");
                    // Success here counts as a shown banner, and AdsMain then marks the screen as
                    // having shown one.
                    adsEvent.onShow();
                    Analitics.eventSendAds(activity, Analitics.ADVERTISING, "show_banner", screen);
                }

                @Override
                public void onAdFailedToLoad(int code) {
                    Log.d("banner onAdFailedToLoad", code);
                    adsEvent.onError();
                }

                @Override
                public void onAdOpened() {
                    Log.d("banner onAdOpened");
                    Analitics.eventSendAds(activity, Analitics.ADVERTISING, "click_banner", screen);
                }
            });
            mPublisherAdView.loadAd(publisherAdRequest);


        } catch (Exception e) {
            Log.e(e.getMessage());
            adsEvent.onError();
        }
    }

    @Override
    public void destroyFullscreen() {
        if (mPublisherInterstitialAd != null) {
        }
    }
}
