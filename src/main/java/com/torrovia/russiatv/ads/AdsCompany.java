/*
 * Contract each ad network class implements: start a fullscreen ad, fill a banner container, and
 * release a pending fullscreen ad.
 */
package com.torrovia.russiatv.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public abstract class AdsCompany {

    public abstract void showAdsFullscreen(Context context, final int screen, AdsModel adsModel, final IAdsEvent adsEvent);

    public abstract void showAdsBanner(final Activity activity, final int screen, View view, AdsModel adsModel, final IAdsEvent adsEvent);

    public abstract void destroyFullscreen();
}
