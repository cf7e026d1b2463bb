/*
 * Fetches a JSON configuration from a server through Ion and turns it into a TorroviaModel for a
 * caller-supplied listener. getData picks the base address from shared preferences, appends
 * rtv_main.json and sends an uncached request. It reports transport failures and non-200 statuses
 * to analytics, then hands the body to parse. parse fills the model's stream type, request period,
 * per-section ad entries, banner settings and per-screen ad flags, and stores preroll tags in
 * shared preferences as a side effect. parseAds and parseAdsBanner read the per-network section
 * ids, turning any missing entry into an empty string.
 */
package com.torrovia.russiatv.api;

import android.content.Context;
import android.support.v4.util.ArrayMap;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.torrovia.russiatv.BuildConfig;
import com.torrovia.russiatv.ads.AdsModel;
import com.torrovia.russiatv.utils.Analitics;
import com.torrovia.russiatv.utils.Utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

public class TorroviaApi {
    /**
     * Callback that receives the parsed model; getData calls it from Ion's completion callback, at
     * most once per request.
     */
    public interface OnCompliteLoad{
        public void compliteLoad(TorroviaModel torroviaModel);
    }
    /**
     * Starts an asynchronous load and returns at once; the model reaches the listener only through
     * the Ion callback.
     */
    public static void getData(final Context mContext, final OnCompliteLoad listener){

        // Both preferences fall back to the same built-in base address when unset.
        String url_server =  Utils.getSharedPreferences(mContext).getString("url_server", "https://storage-mobile-app.russia.tv/russiatv/");
        String data_url = Utils.getSharedPreferences(mContext).getString("data_url_test", "https://storage-mobile-app.russia.tv/russiatv/");
        // This build's FLAVOR, "RELEASE", doesn't contain "TEST", so the url_server preference
        // (or its default) is the base used here.
        String url = BuildConfig.FLAVOR.contains("TEST")?data_url:url_server;
        // The file name is appended directly, so a stored base must end with a slash.
        url= url + "rtv_main.json";
        Log.d(url);

        // noCache forces a fresh fetch on each call, and withResponse exposes the HTTP headers
        // needed for the status check below.
        Ion.with(mContext)
                .load(url).userAgent("mobile-russiatv-android")
                .noCache()
                .asString()
                .withResponse().setCallback(new FutureCallback<Response<String>>() {

            @Override
            public void onCompleted(Exception e, Response<String> result) {

                // A transport error is reported only while the device is online, and it is always
                // sent under the timeout label, whatever its actual cause.
                if(e!=null)
                    if(Utils.isOnline(mContext))
                        Analitics.eventSend(mContext,"Intermediate server errors","Timeout exceeded");
                // When result is null or has no headers the listener is never called, so callers
                // must not wait on it for a failed request.
                if(result!=null && result.getHeaders()!=null) {
                    // A non-200 status is reported with its code as text, e.g. 404 becomes "404",
                    // but parsing still runs on the returned body; if that body isn't valid JSON,
                    // parse returns a model holding defaults.
                    int code = result.getHeaders().code();
                    if(code!=200)
                        Analitics.eventSend(mContext,"Intermediate server errors","Error",code+"");
                    listener.compliteLoad(parse(result.getResult(),mContext));
                }

            }
        });
    }

    /**
     * Never returns null: any JSON failure leaves the remaining fields at their TorroviaModel
     * defaults and returns the partly filled model.
     */
    private static TorroviaModel parse(String result, Context context){
        // Fields are assigned in document order, so a missing key stops parsing there: e.g. if
        // request_period is absent, live_stream_type is set but metadata, banners and ad flags
        // keep their defaults.
        TorroviaModel torroviaModel = new TorroviaModel();
        Log.d("result", result);
        try {
            JSONObject jsonObject = new JSONObject(result);
            torroviaModel.live_stream_type = jsonObject.getInt("live_stream_type");
            torroviaModel.request_period = jsonObject.getInt("request_period");
            JSONArray jsonArray = jsonObject.getJSONArray("metadata");
            // Each metadata entry needs all three keys; one bad entry jumps to the outer catch,
            // dropping it, every later entry and all banner and ad settings.
            for (int i = 0; i < jsonArray.length(); i++) {
                String section_id = jsonArray.getJSONObject(i).getString("section_id");
                boolean show_ads = jsonArray.getJSONObject(i).getBoolean("show_ads");
                int slot_id = jsonArray.getJSONObject(i).getInt("slot_id");
                torroviaModel.addAdModel(section_id, show_ads, slot_id);

                Log.d(section_id, show_ads, slot_id);

            }

            torroviaModel.show_banner = jsonObject.getBoolean("show_banner");
            torroviaModel.close_banner = jsonObject.getBoolean("close_banner");
            torroviaModel.banner_external_link_android = jsonObject.getString("banner_external_link_android");
            torroviaModel.banner_width_align = jsonObject.getBoolean("banner_width_align");
            // Links come from keys literally named link_banner[5] to link_banner[9]; the first
            // missing key ends the run and keeps only the links added before it, e.g. if [7] is
            // missing the list holds two entries.
            try{
                torroviaModel.banner.add(jsonObject.getString("link_banner[5]"));
                torroviaModel.banner.add(jsonObject.getString("link_banner[6]"));
                torroviaModel.banner.add(jsonObject.getString("link_banner[7]"));
                torroviaModel.banner.add(jsonObject.getString("link_banner[8]"));
                torroviaModel.banner.add(jsonObject.getString("link_banner[9]"));
            }catch (JSONException e){}

            try{
                JSONObject ads = jsonObject.getJSONObject("ad");
                // repeat_period is optional and keeps its AdsModel default when absent; every flag
                // below is required, and a missing one skips the remaining flags and the section
                // id maps.
                if(ads.has("repeat_period"))torroviaModel.adsModel.repeat_period = ads.getInt("repeat_period");
                torroviaModel.adsModel.showBanner.put(AdsModel.START_SCREEN, ads.getBoolean("show_banner_startscreen"));
                torroviaModel.adsModel.showBanner.put(AdsModel.TV_SCREEN, ads.getBoolean("show_banner_tvscreen"));
                torroviaModel.adsModel.showBanner.put(AdsModel.LIVE_SCREEN, ads.getBoolean("show_banner_livescreen"));
                torroviaModel.adsModel.showBanner.put(AdsModel.VIDEO_SCREEN, ads.getBoolean("show_banner_video"));
                torroviaModel.adsModel.showBannerRepeat.put(AdsModel.START_SCREEN, ads.getBoolean("show_banner_startscreen_repeat"));
                torroviaModel.adsModel.showBannerRepeat.put(AdsModel.TV_SCREEN, ads.getBoolean("show_banner_tvscreen_repeat"));
                torroviaModel.adsModel.showBannerRepeat.put(AdsModel.LIVE_SCREEN, ads.getBoolean("show_banner_livescreen_repeat"));
                torroviaModel.adsModel.showBannerRepeat.put(AdsModel.VIDEO_SCREEN, ads.getBoolean("show_banner_video_repeat"));

                // Fullscreen flags cover only the start, tv and live screens; video has no
                // fullscreen entry.
                torroviaModel.adsModel.showFullscreen.put(AdsModel.START_SCREEN, ads.getBoolean("show_fullscreen_startscreen"));
                torroviaModel.adsModel.showFullscreen.put(AdsModel.TV_SCREEN, ads.getBoolean("show_fullscreen_tvscreen"));
                torroviaModel.adsModel.showFullscreen.put(AdsModel.LIVE_SCREEN, ads.getBoolean("show_fullscreen_livescreen"));
                torroviaModel.adsModel.showFullscreenRepeat.put(AdsModel.START_SCREEN, ads.getBoolean("show_fullscreen_startscreen_repeat"));
                torroviaModel.adsModel.showFullscreenRepeat.put(AdsModel.TV_SCREEN, ads.getBoolean("show_fullscreen_tvscreen_repeat"));
                torroviaModel.adsModel.showFullscreenRepeat.put(AdsModel.LIVE_SCREEN, ads.getBoolean("show_fullscreen_livescreen_repeat"));

                // Each network key gets a map of banner, fullscreen and preroll section ids, with
                // empty strings for any that are absent.
                torroviaModel.adsModel.section_id.put(AdsModel.YANDEX,parseAds(AdsModel.YANDEX,ads));
                torroviaModel.adsModel.section_id.put(AdsModel.MYTARGET,parseAds(AdsModel.MYTARGET,ads));
                torroviaModel.adsModel.section_id.put(AdsModel.GOOGLE,parseAds(AdsModel.GOOGLE,ads));

            }catch (JSONException ads_pars){
                Log.d("ads JSONException",ads_pars);
            }

            // All three lookups run before the editor chain, so nothing is written unless every
            // preroll tag is present.
            try{
                JSONObject google = jsonObject.getJSONObject("ad")
                        .getJSONObject("google")
                        .getJSONObject("preroll");

                String ad_tag_yandex = jsonObject.getJSONObject("ad")
                        .getJSONObject("yandex_adfox")
                        .getJSONObject("preroll")
                .getString("section_id_android");

                String ad_tag_1 = google.getString("section_id1_android");
                String ad_tag_2 = google.getString("section_id2_android");

                Utils.getSharedPreferencesEditor(context).putString("ad_tag_1",ad_tag_1)
                        .putString("ad_tag_2",ad_tag_2)
                .putString("yandex_tag",ad_tag_yandex)
                .apply();
            }catch (JSONException ads_tag_exception){
                Log.e("JSONException ad",ads_tag_exception);
                // Only the two section_id tags are cleared here; yandex_tag keeps whatever value
                // was stored before.
                Utils.getSharedPreferencesEditor(context).putString("ad_tag_1","")
                        .putString("ad_tag_2","")
                        .apply();
            }

        } catch (JSONException e) {
            Log.e("JSONException all", e);
        }catch (NullPointerException exception){
            Log.e("NullPointerException",exception.getMessage());
        }
        return torroviaModel;
    }
    /**
     * When the network has no object of its own, the lookup falls back to the ad object itself, so
     * the three ids are then read from entries directly under ad.
     */
    private static Map<String,String> parseAds(String sectionName,JSONObject jsonObject){
        JSONObject ads;
        Map<String, String> ma_ads = new ArrayMap<>();
        try {
            ads = jsonObject.getJSONObject(sectionName);
        } catch (JSONException e) {
            ads = jsonObject;
        }
        ma_ads.put(AdsModel.BANNER,parseAdsBanner(AdsModel.BANNER,ads));
        ma_ads.put(AdsModel.FULLSCREEN,parseAdsBanner(AdsModel.FULLSCREEN,ads));
        ma_ads.put(AdsModel.PREROLL,parseAdsBanner(AdsModel.PREROLL,ads));
        return ma_ads;
    }
    /**
     * Returns the section_id_android string under the named child, or an empty string when the
     * child or the key is missing, so this never yields null.
     */
    private static String parseAdsBanner(String sectionName,JSONObject jsonObject){
        try {
            return jsonObject.getJSONObject(sectionName).getString("section_id_android");
        } catch (JSONException e) {
            return "";
        }
    }
}
