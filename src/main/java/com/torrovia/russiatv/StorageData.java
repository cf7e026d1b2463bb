/*
 * Stores reminders for live broadcasts as a single JSON array string under key "json3" in the
 * private SharedPreferences file "RussiaTV". Every public method reloads the array through
 * getJson, and each writer replaces the whole string through saveJson, so nothing is cached
 * between calls. Entries are matched by broadcast id. addReminde deletes any entry with the same
 * id before appending, so re-adding a broadcast replaces its entry. When entries are read back
 * into LiveData, timeEnd is reused to carry the reminder time.
 */
package com.torrovia.russiatv;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageData {

    private static final String STORAGE_NAME = "RussiaTV";

    /**
     * timeStartRemind is stored unchanged. getReminde only returns an entry whose stored value
     * exactly equals Utils.timeToMinute of the current time.
     */
    public static void addReminde(Context context, LiveData liveData, long timeStartRemind){
        Log.d("StorageData", "addReminde " + liveData.idLive);

        // Deleting first means re-adding the same broadcast replaces its time instead of creating
        // a duplicate entry.
        deleteReminde(context, liveData);

        // The array is reloaded after the delete, so it already reflects the removal that
        // deleteReminde saved.
        JSONArray jsonArray = getJson(context);

        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put("id", liveData.idLive);
            jsonObject.put("name", liveData.name);
            jsonObject.put("timeStart", liveData.timeStart);
            jsonObject.put("timeReminde", timeStartRemind);

            jsonArray.put(jsonObject);

            saveJson(context, jsonArray);
        } catch (JSONException e) {
            Log.d("StorageData", e.getMessage());
        }
    }

    public static void deleteReminde(Context context, LiveData liveData){
        Log.d("StorageData", "deleteReminde " + liveData.idLive);

        JSONArray jsonArray = getJson(context);
        try {
            // The scan stops at the first matching id, so at most one entry is removed per call.
            // An entry without an integer "id" throws and ends the scan with nothing saved.
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.getJSONObject(i).getInt("id") == liveData.idLive) {
                    saveJson(context, remove(i, jsonArray));
                    return;
                }
            }
        } catch (JSONException e) {
            Log.d("StorageData", e.getMessage());
        }
    }

    public static boolean isSetReminde(Context context, LiveData liveData){
        Log.d("StorageData", "isSetReminde " + liveData.idLive);

        JSONArray jsonArray = getJson(context);

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Any matching id returns true. A malformed entry ends the scan early, and the
                // method then returns false.
                if (jsonArray.getJSONObject(i).getInt("id") == liveData.idLive) {
                    return true;
                }
            }
        } catch (JSONException e) {
            Log.d("StorageData", e.getMessage());
        }

        return false;
    }

    public static List<LiveData> getListReminde(Context context){
        Log.d("StorageData", "getListReminde ");

        JSONArray jsonArray = getJson(context);
        List<LiveData> list = new ArrayList<>();

        try {
            // Entries are converted in stored order. If one entry fails to parse, the loop stops
            // and the list keeps only the entries before it.
            for (int i = 0; i < jsonArray.length(); i++) {
                LiveData liveData = new LiveData();
                liveData.idLive = jsonArray.getJSONObject(i).getInt("id");
                liveData.name = jsonArray.getJSONObject(i).getString("name");
                liveData.timeStart = jsonArray.getJSONObject(i).getLong("timeStart");
                // timeEnd holds the reminder time here, not the end of the broadcast.
                liveData.timeEnd = jsonArray.getJSONObject(i).getLong("timeReminde");

                list.add(liveData);
            }
        } catch (JSONException e) {
            Log.d("StorageData", e.getMessage());
        }

        return list;
    }

    public static LiveData getReminde(Context context){
        Log.d("StorageData", "getReminde");

        long currentTime = Utils.timeToMinute(new Date().getTime());

        JSONArray jsonArray = getJson(context);
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                Calendar calRemind = Calendar.getInstance();
                calRemind.setTimeInMillis(jsonArray.getJSONObject(i).getLong("timeReminde"));

                // Matching needs exact equality, so a stored value that differs from currentTime
                // by even one millisecond is never returned. The first matching entry wins.
                if (currentTime == calRemind.getTimeInMillis()) {
                    LiveData liveData = new LiveData();
                    liveData.idLive = jsonArray.getJSONObject(i).getInt("id");
                    liveData.name = jsonArray.getJSONObject(i).getString("name");
                    liveData.timeStart = jsonArray.getJSONObject(i).getLong("timeStart");
                    liveData.timeEnd = jsonArray.getJSONObject(i).getLong("timeReminde");

                    return liveData;
                }
            }
        } catch (JSONException e) {
            Log.d("StorageData", e.getMessage());
        }

        // Null is returned when the array is empty, when no entry matches, or when a malformed
        // entry stops the scan first.
        return null;
    }

    private static void saveJson(Context context, JSONArray jsonArray){
        SharedPreferences sharedPref = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("json3", jsonArray.toString());
        // commit writes synchronously, so a getJson call right afterwards sees the new string.
        editor.commit();

        Log.d("StorageData", "saveJson " + jsonArray.toString());
    }

    private static JSONArray getJson(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE);
        String sJson = sharedPref.getString("json3", "");

        Log.d("StorageData", "getJson " + sJson.toString());

        // An absent or empty value and an unparsable string all yield an empty array. A corrupt
        // store therefore behaves as having no reminders and is overwritten on the next save.
        if(sJson.length() == 0)
            return new JSONArray();

        try {
            return new JSONArray(sJson);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Builds a new array containing every element except idx and leaves from unchanged. Because
     * asList drops non-object elements, idx is a position among objects only; in an array that
     * holds only objects, this matches the original index.
     */
    private static JSONArray remove(final int idx, final JSONArray from) {
        final List<JSONObject> objs = asList(from);
        objs.remove(idx);

        final JSONArray ja = new JSONArray();
        for (final JSONObject obj : objs) {
            ja.put(obj);
        }

        return ja;
    }

    private static List<JSONObject> asList(final JSONArray ja) {
        final int len = ja.length();
        final ArrayList<JSONObject> result = new ArrayList<JSONObject>(len);
        for (int i = 0; i < len; i++) {
            // optJSONObject gives null for elements that are not objects, and those elements are
            // skipped.
            final JSONObject obj = ja.optJSONObject(i);
            if (obj != null) {
                result.add(obj);
            }
        }
        return result;
    }
}
