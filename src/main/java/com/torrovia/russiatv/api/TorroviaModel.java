/*
 * Holds the configuration parsed from the server JSON: stream type, request period, banner
 * settings, per-screen ad flags and per-section ad entries. Fields the parser never reaches keep
 * these initial values, e.g. live_stream_type stays 2.
 */
package com.torrovia.russiatv.api;

import com.torrovia.russiatv.ads.AdsModel;

import java.util.ArrayList;
import java.util.List;

public class TorroviaModel {
    public int live_stream_type = 2;
    /**
     * Entries are appended in parse order; duplicate section_ids are kept.
     */
    private List<AdModel> adModels = new ArrayList<>();
    public boolean close_banner;
    public boolean show_banner;
    public String banner_external_link_android;
    public List<String> banner = new ArrayList<>();
    public boolean banner_width_align;
    public AdsModel adsModel = new AdsModel();
    public int request_period;

    public static final String START_FULLSCREEN ="start_fullscreen";
    public static final String TV_FULLSCREEN ="tv_fullscreen";
    public static final String LIVE_FULLSCREEN ="live_fullscreen";

    public class AdModel{
        public String section_id;
        public boolean show_ads = false;
        public int slot_id;
    }

    public void addAdModel(String section_id, boolean show_ads, int slot_id){
        AdModel adModel = new AdModel();
        adModel.section_id = section_id;
        adModel.show_ads = show_ads;
        adModel.slot_id = slot_id;
        adModels.add(adModel);
    }

    /**
     * Returns the first entry whose section_id equals id, or a new AdModel with show_ads false,
     * null section_id and slot_id 0, never null.
     */
    public AdModel getAdModel(String id){
        for (AdModel adModel:adModels){
            if(adModel.section_id.equals(id)){
                return adModel;
            }
        }
        return new AdModel();
    }

}
