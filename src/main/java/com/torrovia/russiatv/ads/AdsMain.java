/*
 * Coordinates fullscreen and banner ads for each app screen through static state. init must run
 * first with the loaded config; every show call made before it, or after destroy, returns without
 * effect. Each show request walks a fallback chain: Yandex first, then myTarget, then Google. A
 * network's onError starts the next one, and onShow records that the screen has shown that kind of
 * ad. Shared flags limit fullscreen ads to one load at a time, a minimum gap between attempts and,
 * per screen, an optional single showing. All exceptions are logged and swallowed.
 */
package com.torrovia.russiatv.ads;

import android.app.Activity;
import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.FrameLayout;

import com.torrovia.russiatv.R;
import com.torrovia.russiatv.api.TorroviaModel;

import java.util.Calendar;
import java.util.Map;

import trikita.log.Log;

public class AdsMain {
    /**
     * Set when a fullscreen attempt starts. It is cleared by Google's success or failure, by the
     * Yandex and myTarget dismissal listeners, or by destroyFullscreen. While it is set, new
     * fullscreen requests are dropped.
     */
    public static boolean isLoadFullScreen;
    public static Map<Integer, Boolean> isShowFullscreen = new ArrayMap<>(); //показывался ли полноэкранный баннер на данном окне
    public static Map<Integer, Boolean> isShowBanner = new ArrayMap<>(); //показывался ли баннер на данном окне
    /**
     * Guards every show call; set by init and cleared by destroy.
     */
    private static boolean isInit;

    private static AdsModel mAdsModel;
    private static AdsYandex adsYandex;
    private static AdsMyTarget adsMyTarget;
    private static AdsGoogle adsGoogle;

    /**
     * Time in milliseconds of the last fullscreen attempt, whether or not an ad was shown; zero
     * means no attempt yet.
     */
    private static long lastTimeShowFullscreen;

    /**
     * Keeps the model from the config and creates one instance of each network for the fullscreen
     * chain; banner requests create fresh instances instead.
     */
    public static void init(TorroviaModel model) {
        isInit = true;
        mAdsModel = model.adsModel;
        adsYandex = new AdsYandex();
        adsMyTarget = new AdsMyTarget();
        adsGoogle = new AdsGoogle();
    }

    public static void showFullscreen(final Context context, final int screen) {
        try {
            if (!isInit) return;
            // SparseBooleanArray returns false for a screen with no entry, so unconfigured screens
            // never get a fullscreen ad.
            if (!mAdsModel.showFullscreen.get(screen)) return;
            if (isLoadFullScreen) return;
            // Cooldown check, with repeat_period in seconds: with repeat_period 60 and the last
            // attempt at time T, every request before T plus 60000 ms returns here.
            if ((lastTimeShowFullscreen + mAdsModel.repeat_period*1000) > Calendar.getInstance().getTimeInMillis()) return;
            // Without repeat permission, one recorded showing on this screen blocks further
            // fullscreen ads on it.
            if (!mAdsModel.showFullscreenRepeat.get(screen) && isShowFullscreen.get(screen) != null) return;

            // The timestamp and the flag are set before any network is asked, so a failed chain
            // still starts the cooldown and overlapping requests are rejected.
            lastTimeShowFullscreen = Calendar.getInstance().getTimeInMillis();
            isLoadFullScreen = true;

            // Yandex and myTarget success leave isLoadFullScreen set; their own dismissal
            // listeners clear it when the ad is closed.
            adsYandex.showAdsFullscreen(context, screen, mAdsModel, new IAdsEvent() {
                @Override
                public void onShow() {
                    isShowFullscreen.put(screen, true);
                }

                @Override
                public void onError() {
                    adsMyTarget.showAdsFullscreen(context, screen, mAdsModel, new IAdsEvent() {
                        @Override
                        public void onShow() {
                            isShowFullscreen.put(screen, true);
                        }

                        @Override
                        public void onError() {
                            adsGoogle.showAdsFullscreen(context, screen, mAdsModel, new IAdsEvent() {
                                @Override
                                public void onShow() {
                                    isShowFullscreen.put(screen, true);
                                    isLoadFullScreen = false;
                                }

                                @Override
                                public void onError() {
                                    Log.d("AdsGoogle fullscreen error");
                                    // End of the chain with nothing shown, so the flag is cleared
                                    // and the next request may try again once the cooldown passes.
                                    isLoadFullScreen = false;
                                }
                            });
                        }
                    });

                }
            });
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Empties and hides the screen's container without touching the shown-banner record.
     */
    public static void removeBanner(final Activity activity, final int screen) {
        try {
            final FrameLayout adsLayout = (FrameLayout) getAdsLayout(activity, screen);
            if (adsLayout == null) return;
            adsLayout.removeAllViewsInLayout();
            adsLayout.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }

    public static void showBanner(final Activity activity, final int screen) {
        try {
            if (!isInit) return;
            if (!mAdsModel.showBanner.get(screen)) return;
            final FrameLayout adsLayout = (FrameLayout) getAdsLayout(activity, screen);
            if (adsLayout == null) return;

                // When repeats are off and a banner was already shown on this screen, the
                // container is emptied and hidden instead of reloaded.
                if (!mAdsModel.showBannerRepeat.get(screen) && isShowBanner.get(screen) != null) {
                    adsLayout.removeAllViewsInLayout();
                    adsLayout.setVisibility(View.GONE);
                    return;
                }
                // Views from an earlier request are removed before a new chain starts, since each
                // network adds its own view to this container.
                adsLayout.removeAllViewsInLayout();
                adsLayout.setVisibility(View.VISIBLE);

                // Each banner request uses fresh network instances, separate from the shared
                // fullscreen instances.
                AdsYandex adsYandex = new AdsYandex();
                adsYandex.showAdsBanner(activity, screen, adsLayout, mAdsModel, new IAdsEvent() {
                    @Override
                    public void onShow() {
                        isShowBanner.put(screen, true);
                    }

                    @Override
                    public void onError() {
                        Log.d("AdsYandex showAdsBanner onError");
                        AdsMyTarget adsMyTarget = new AdsMyTarget();
                        adsMyTarget.showAdsBanner(activity, screen, adsLayout, mAdsModel, new IAdsEvent() {
                            @Override
                            public void onShow() {
                                isShowBanner.put(screen, true);
                            }

                            @Override
                            public void onError() {
                                Log.d("AdsMyTarget showAdsBanner onError");
                                AdsGoogle adsGoogle = new AdsGoogle();
                                adsGoogle.showAdsBanner(activity, screen, adsLayout, mAdsModel, new IAdsEvent() {
                                    @Override
                                    public void onShow() {
                                        isShowBanner.put(screen, true);
                                    }

                                    @Override
                                    public void onError() {
                                        Log.d("AdsGoogle showAdsBanner onError");
                                        // All three networks failed, so the container is hidden.
                                        // Views added by the failed networks stay in it until the
                                        // next show or removeBanner.
                                        adsLayout.setVisibility(View.GONE);
                                    }
                                });
                            }
                        });
                    }
                });

        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Releases any pending fullscreen ad in each network and lets the next fullscreen request
     * through; the cooldown still applies.
     */
    public static void destroyFullscreen() {
        try {
            if (adsYandex != null) adsYandex.destroyFullscreen();
            if (adsMyTarget != null) adsMyTarget.destroyFullscreen();
            if (adsGoogle != null) adsGoogle.destroyFullscreen();
            isLoadFullScreen = false;
        } catch (Exception e) {
            Log.e(e.getMessage());
        }
    }

    /**
     * Maps a screen constant to its container view; unknown screens share the video screen's
     * container. Returns null if the activity has no such view.
     */
    private static View getAdsLayout(Activity activity, int screen) {
        switch (screen) {
            case AdsModel.START_SCREEN:
                return activity.findViewById(R.id.ads_main);
            case AdsModel.TV_SCREEN:
                return activity.findViewById(R.id.ads_efir);
            case AdsModel.LIVE_SCREEN:
                return activity.findViewById(R.id.ads_trans);
            case AdsModel.VIDEO_SCREEN:
                return activity.findViewById(R.id.ads);
            default:
                return activity.findViewById(R.id.ads);
        }
    }

    /**
     * Forgets all shown records and the model and resets the cooldown. The network instances
     * remain, and init must be called again before any ad shows.
     */
    public static void destroy() {
        try {
            isShowBanner.clear();
            isShowFullscreen.clear();
            isInit = false;
            mAdsModel = null;
            lastTimeShowFullscreen = 0;
        } catch (Exception e) {
            Log.e(e.getMessage());
        }

    }
}
