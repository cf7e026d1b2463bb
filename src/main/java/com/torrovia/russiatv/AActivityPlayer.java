/*
 * Resolves the playable HLS address for a live channel and passes it to the subclass through
 * videoPathFilm. onCreate takes the channel id from the intent and requests its stream JSON.
 * parseDoubles compares the server "time" with the device clock to choose a time-shifted double,
 * and fetches that channel with a second request when it differs. loadStream2 then loads the
 * TorroviaModel and, by live_stream_type, either rewrites the URL or schedules a reload through
 * runHandler. The Handler and refreshTime it sets are shared with onStop, onRestart and onDestroy,
 * which cancel and repost that reload.
 */
package com.torrovia.russiatv;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.koushikdutta.async.future.FutureCallback;
import com.torrovia.russiatv.api.RequestIp;
import com.torrovia.russiatv.api.StreamApi;
import com.torrovia.russiatv.api.TorroviaApi;
import com.torrovia.russiatv.api.TorroviaModel;
import com.torrovia.russiatv.utils.AlertMessage;
import com.torrovia.russiatv.utils.Analitics;
import com.torrovia.russiatv.utils.Utils;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

public abstract class AActivityPlayer extends FragmentActivity {

    private static final String TAG = "myexo AdflectoMediator";

    /**
     * Channel id from the "remote_live_id" extra; getInt yields 0 when the key is absent. It is
     * also saved under "remote_id", used in analytics labels, and added as cast_id to type-1 URLs.
     */
    public int remote_live_id;
    protected String type;
    public String title;
    /**
     * Last resolved stream address, written by the stream callbacks and then read and possibly
     * rewritten by loadStream2. It stays empty when the JSON holds no m3u8 path.
     */
    private String urlStream = "";
    /**
     * Null until the first runHandler call, which is why onStop and onDestroy check it before
     * removing callbacks.
     */
    private Handler timeoutHandler;
    /**
     * When the posted reload is due, in epoch seconds; 0 when none is posted.
     */
    private long refreshTime;

    /**
     * A reload restarts from the original channel id, so the double is chosen again from the
     * current server and device times.
     */
    Runnable timeoutRunnable = new Runnable() {

        @Override
        public void run() {
            loadStream();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // Without extras nothing is requested and videoPathFilm is never called.
        if (intent != null && intent.getExtras() != null) {

            remote_live_id = intent.getExtras().getInt("remote_live_id");
            title = intent.getExtras().getString("title");
            type = intent.getExtras().getString("type");
            Log.d(TAG, "remote_live_id " + remote_live_id);
            Utils.getSharedPreferencesEditor(AActivityPlayer.this).putInt("remote_id", remote_live_id).commit();

            loadStream();
        }

    }

    private void loadStream() {
        Log.d("loadStream");
        // An error and a response body are handled separately: sendError only reports the failure,
        // and any non-null body is still parsed.
        StreamApi.getStream(AActivityPlayer.this, remote_live_id, new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String streamJson) {
                if (e != null) {
                    Log.d("sendError");
                    sendError();
                }
                if (streamJson != null) {

                    int live_id = parseDoubles(streamJson);

                    // 0 means no double matched the device offset, or the JSON could not be read.
                    // For example, with an offset of 1 and a "Дубль +1" entry whose live_id is 57
                    // while remote_live_id is 12, the else branch fetches channel 57 instead.
                    if (live_id == 0 || live_id == remote_live_id) {
                        urlStream = getPathFilmByJson(streamJson);
                        Log.d("urlStream1", urlStream);
                        loadStream2();
                    } else {
                        loadStream(live_id);
                    }
                }
            }
        });
    }

    /**
     * Used only for the chosen double and never checks doubles again, so at most two stream
     * requests are made per load.
     */
    private void loadStream(int respLiveId) {
        Log.d("loadStream");
        StreamApi.getStream(AActivityPlayer.this, respLiveId, new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String streamJson) {
                if (e != null) {
                    Log.d("sendError");
                    sendError();
                }
                if (streamJson != null) {
                    urlStream = getPathFilmByJson(streamJson);
                    Log.d("urlStream2", urlStream);
                    loadStream2();
                }

            }
        });
    }

    private void loadStream2() {
        TorroviaApi.getData(AActivityPlayer.this, new TorroviaApi.OnCompliteLoad() {

            @Override
            public void compliteLoad(TorroviaModel torroviaModel) {
                Log.d("live_stream_type", torroviaModel.live_stream_type, urlStream);

                Log.d("live_stream_type1", torroviaModel.live_stream_type, urlStream);

                if (torroviaModel.live_stream_type == 1) {
                    Uri uri = Uri.parse(urlStream);
                    String versionPlayer = "vh";
                    urlStream = "http://cdn.hls.example" + uri.getPath() + "?auth=" + versionPlayer + "&cast_id=" + remote_live_id;
                } else if (torroviaModel.live_stream_type == 3) {
                    // the stream is played as is, without a refresh timer
                } else if (torroviaModel.live_stream_type == 2 || torroviaModel.live_stream_type == 0) {

                    // The "e" query parameter is read as an expiry time in epoch seconds; if it is
                    // missing or not a number, the URL is taken to expire 15 minutes after
                    // request_period seconds, so the refresh comes after that period.
                    if (Uri.parse(urlStream).getQueryParameter("e") != null) {
                        try {
                            long segmentTime = Long.valueOf(Uri.parse(urlStream).getQueryParameter("e"));
                            runHandler(segmentTime);
                        } catch (NumberFormatException nfe) {
                            // An "e" value that is not a number gets the same fallback as a
                            // missing one.
                            runHandler(new Date().getTime() / 1000 + 900 + torroviaModel.request_period);
                        }

                    } else {
                        runHandler(new Date().getTime() / 1000 + 900 + torroviaModel.request_period);
                    }
                }

                // Reached for every live_stream_type, including values not handled above, which
                // pass the URL through unchanged.
                videoPathFilm(urlStream);
                Log.d("live_stream_type2", torroviaModel.live_stream_type, urlStream);
            }
        });
    }

    protected abstract void videoPathFilm(String path);

    /**
     * Schedules a reload 15 minutes before segmentTime. Example: segmentTime = now + 1200 gives a
     * delay of 300 000 ms and refreshTime = now + 300. With the fallback now + 900 +
     * request_period, the delay is exactly request_period seconds. If expiry is 15 minutes away or
     * less, the delay is not positive, nothing is posted and refreshTime becomes 0.
     */
    private void runHandler(long segmentTime) {

        long currentTime = (new Date().getTime() / 1000);

        timeoutHandler = new Handler();

        long delay = (segmentTime - 900 - currentTime) * 1000; // - 900 секунд = -15 минут

        refreshTime = delay > 0 ? segmentTime - 900 : 0;
        if (delay > 0) {
            timeoutHandler.postDelayed(timeoutRunnable, delay);
        }

    }

    /**
     * Reads data.playlist.medialist[0].sources.m3u8.auto. Any missing key throws JSONException and
     * the method returns "". Because "errors" is read before "sources", a server error can show
     * its alert even when no address follows; a missing "errors" key also ends parsing with "".
     */
    private String getPathFilmByJson(String jsonStr) {
        String pathFilm = "";
        try {
            JSONObject json = new JSONObject(jsonStr);
            JSONObject data = json.getJSONObject("data");
            JSONObject paths = data.getJSONObject("playlist");
            JSONArray paramItem = paths.getJSONArray("medialist");

            JSONObject object = paramItem.getJSONObject(0);

            // получаем значение ошибки
            String messageError = object.getString("errors");

            // показать alert, если messageError не пустое
            if (!messageError.equals("")) {
                // показать alert
                sendMessageError(messageError);
            }

            JSONObject source = object.getJSONObject("sources");
            JSONObject m3u8 = source.getJSONObject("m3u8");
            pathFilm = m3u8.getString("auto");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pathFilm;
    }

    /**
     * The top-level "time" is required, and without it the result is 0. Only offsets 0 to 9 have
     * matching titles, so any other offset returns 0. When several entries match, the last one
     * wins.
     */
    private int parseDoubles(String jsonStr) {
        int current_live_id = 0;

        try {
            JSONObject json = new JSONObject(jsonStr);

            String dateStr = json.getString("time");

            int diferentTime = getOffsetTimeZone(dateStr);
            Log.d("diferentTime", diferentTime);

            // "data" and "doubles" may be absent or null, and then the result is 0.
            if (json.has("data") && !json.isNull("data")) {

                JSONObject data = json.getJSONObject("data");
                if (data.has("doubles") && !data.isNull("doubles")) {

                    JSONArray paramItem = data.getJSONArray("doubles");

                    for (int i = 0; i < paramItem.length(); i++) {

                        // проверяем какая часовая зона должна показываться
                        String value = paramItem.getJSONObject(i).getString("title");

                        Log.d("title", value);

                        if (diferentTime == 0) {
                            if (value.equals("Европейский дубль"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }

                        if (diferentTime == 1) {
                            if (value.equals("Дубль +1"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }
                        if (diferentTime == 2) {
                            if (value.equals("Дубль +2"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }
                        if (diferentTime == 3) {
                            if (value.equals("Дубль +3"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }
                        if (diferentTime == 4) {
                            if (value.equals("Дубль +4"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }
                        if (diferentTime == 5) {
                            if (value.equals("Дубль +5"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }
                        if (diferentTime == 6) {
                            if (value.equals("Дубль +6"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }
                        if (diferentTime == 7) {
                            if (value.equals("Дубль +7"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }
                        if (diferentTime == 8) {
                            if (value.equals("Дубль +8"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }
                        if (diferentTime == 9) {
                            if (value.equals("Дубль +9"))
                                current_live_id = paramItem.getJSONObject(i).getInt("live_id");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(e);
        }
        Log.d("live_id", current_live_id);

        return current_live_id;
    }

    /**
     * The pattern has no zone, so SimpleDateFormat reads the string in the device's default time
     * zone. Both times are therefore compared as local wall-clock values. Day and month names must
     * be in English because of Locale.US. A parse failure returns 0, which selects "Европейский
     * дубль".
     */
    private int getOffsetTimeZone(String dateS) {
        // Format of the date defined in the input String
        DateFormat df = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);

        int diferentTime = 0;

        try {

            // Parsing the date
            Date date = df.parse(dateS);

            // Both times are cut to whole minutes before subtracting, and the rounding to hours
            // comes after.
            long currentDate = (new Date().getTime() / 1000 / 60);
            long parseDate = date.getTime() / 1000 / 60;

            // Server time is taken as UTC+3: whole hours between device clock and server clock,
            // minus 3, give the local offset from it. Example: device shows 14:00 while server
            // string says 10:00, so 240 minutes / 60 = 4, minus 3 = 1, selecting "Дубль +1".
            // The gap is rounded to whole hours, so a device clock a little behind or ahead of
            // the server still gives the right offset.
            diferentTime = (int) Math.round((currentDate - parseDate) / 60.0) - 3;

            Log.d("Time zone", date, diferentTime);

        } catch (ParseException pe) {

            Log.e("Time zone", pe);

        }

        return diferentTime;
    }

    /**
     * Only the message equal to the error_region string triggers an IP lookup, and the event is
     * sent only if an IP comes back. The alert is shown for any message, and its button finishes
     * the activity. Exceptions from building the alert are ignored, so getPathFilmByJson goes on
     * to read the sources.
     */
    private void sendMessageError(String mess) {

        if (mess.equals(getResources().getString(R.string.error_region))) {

            new RequestIp(AActivityPlayer.this, new RequestIp.OnComplete() {
                @Override
                public void completeLoad(String ip) {
                    if (ip != null) {
                        Log.i("", "IP " + ip);
                        Analitics.eventSend(getApplicationContext(), Analitics.UI_ACTION, Analitics.ERROR_REGION, ip);
                    }
                }
            });
        }

        try {
            new AlertMessage(AActivityPlayer.this, "", mess, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AActivityPlayer.this.finish();
                }
            });

        } catch (Exception e) {

        }
    }

    /**
     * Tags the failed stream request by connectivity. The label has the form "remote_live_id/12".
     */
    public void sendError() {
        boolean isOnline = Utils.isOnline(getApplicationContext());
        if (!isOnline)
            Analitics.eventSend(getApplicationContext(), Analitics.ERROR_GET_URL_M3U8, Analitics.INTERNET_DISABLE, "remote_live_id/"+remote_live_id);
        else {
            // internet enable
            Analitics.eventSend(getApplicationContext(), Analitics.ERROR_GET_URL_M3U8, Analitics.INTERNET_ENABLE, "remote_live_id/"+remote_live_id);
        }
    }

    /**
     * Only the pending post is removed; refreshTime is kept so onRestart can post the reload
     * again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // The reload that onStop cancelled is posted again, at once when it fell due meanwhile.
        if (refreshTime > 0)
            timeoutHandler.postDelayed(timeoutRunnable, Math.max(0, (refreshTime - new Date().getTime() / 1000) * 1000));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes any pending reload so it cannot run after the activity is destroyed.
        if (timeoutHandler != null)
            timeoutHandler.removeCallbacks(timeoutRunnable);
    }

    /**
     * The result has the form "eid3=dvtp:3:adid:<id>:advid:<id>:app:com.torrovia.russiatv:" with a
     * trailing colon.
     */
    public String getEid3() {
        String eid3 = "eid3=";
        eid3 = eid3 + "dvtp:3:";
        eid3 = eid3 + "adid:" + getAdid() + ":";

        eid3 = eid3 + "advid:" + getAdvertisingID() + ":";
        eid3 = eid3 + "app:com.torrovia.russiatv:";

        return eid3;
    }

    /**
     * Prefers ANDROID_ID unless it is empty or equals the listed constant. Otherwise it uses the
     * device id, when READ_PHONE_STATE is granted, turned into a name-based UUID so the same id
     * always maps to the same UUID. If both fail, or any exception occurs, a random UUID is
     * returned, which differs on every call.
     */
    private String getAdid() {
        String szAndroidID = null;

        try {
            String androidId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (TextUtils.isEmpty(androidId) || "9774d56d682e549c".equals(androidId)) {
                String szImei = "";

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    szImei = ((TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();

                if (null != szImei && !szImei.isEmpty()) {
                    UUID uuid = UUID.nameUUIDFromBytes(szImei.getBytes("utf8"));
                    szAndroidID = uuid.toString();
                }
            } else {
                szAndroidID = androidId;
            }
        } catch (Exception ex) {
        }
        if (szAndroidID == null) {
            szAndroidID = UUID.randomUUID().toString();
        }

        return szAndroidID;
    }

    /**
     * Returns the fixed all-zero string both when limit ad tracking is on and when Google Play
     * services cannot supply the info; only the three checked exceptions are caught.
     */
    protected String getAdvertisingID() {
        com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo=null;
        try {
            adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
            if (adInfo.isLimitAdTrackingEnabled()) {
                return "00000000-0000-0000-0000-000000000000";
            }
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services
            e.printStackTrace();
        } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        if (adInfo == null) {
            return "00000000-0000-0000-0000-000000000000";
        }

        // Reached only when info was obtained and limit ad tracking is off.
        return adInfo.getId();

    }


}
