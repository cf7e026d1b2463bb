/*
 * Builds the broadcast list in stages: the "now" and "soon" lists load in parallel and are merged
 * into listAll with "now" entries first. Then each merged entry with a nonzero double starts two
 * lookups: one resolves the double and reads a subtitle, the other reads a play error text.
 * Callbacks share listAll, the two loaded flags and three counters, and the listener receives
 * listAll only when both lists are in and every lookup has reported. getList must be called first,
 * since it sets the context, screen density and listener that the requests and parsers read.
 */
package com.torrovia.russiatv.api;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.torrovia.russiatv.utils.Analitics;
import com.torrovia.russiatv.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import trikita.log.Log;

public class RequestToApi {
    /**
     * Base for the list and lookup URLs; the stream data request in StreamApi uses its own host.
     */
    private static final String DOMEN = "http://api.torrovia.com";

    private Context mContext;
    /**
     * Merged result; lookups write back by index, so entries must keep their positions while
     * lookups run.
     */
    private List<LiveData> listAll = new ArrayList<>();
    /**
     * Read in getList; parseNowList uses it to choose the logo size.
     */
    private float density;
    private OnCompliteLoad mListener = null;
    /**
     * Set only by the success callbacks, and endLoaded starts the lookups only once both are true,
     * so a failed "now" request means the listener never gets a list.
     */
    private boolean isNowLoaded = false;
    private boolean isSoonLoaded = false;
    /**
     * Number of "now" entries with a nonzero double; each such entry owes one channel lookup and
     * one live lookup.
     */
    private int countInfoChannel = 0;
    /**
     * Each lookup callback counts itself whether or not its request or parse worked.
     */
    private int countLoadedInfoChannel = 0;
    private int countLoadedLiveChannel = 0;
    /**
     * Never read.
     */
    int c = 0;
    /**
     * Keeps the listener to one error per loadList, even when both lists fail.
     */
    private boolean isSendError = false;

    public void getList(Context context, OnCompliteLoad onComplite) {
        Log.d("RequestToApi getList");
        mContext = context;
        // density has to be set before any response is parsed, so it is read before loadList
        // starts the requests.
        density = mContext.getResources().getDisplayMetrics().density;
        mListener = onComplite;
        loadList();

    }

    private void loadList() {
        isSendError = false;
        // Both requests run at the same time; whichever list finishes second triggers the lookups
        // in endLoaded.
        getNowList(new OnCompliteLoad() {
            @Override
            public void compliteLoad(List<LiveData> list) {
                isNowLoaded = true;
                endLoaded(list, "now");
            }

            @Override
            public void error(String msg) {
                if (!isSendError) {
                    if (mListener != null) {
                        isSendError = true;
                        mListener.error(msg);
                    }
                }
            }
        });
        getSoonList(new OnCompliteLoad() {
            @Override
            public void compliteLoad(List<LiveData> list) {
                isSoonLoaded = true;
                endLoaded(list, "soon");
            }

            @Override
            public void error(String msg) {
                if (!isSendError) {
                    if (mListener != null) {
                        isSendError = true;
                        mListener.error(msg);
                    }
                }
            }
        });
    }

    /**
     * Called once per list. "now" items go to the front and "soon" items to the back, so the order
     * is the same whatever order the replies come in. Example: soon arrives with 3 items, then now
     * with 2; listAll becomes the 2 now items followed by the 3 soon.
     */
    private void endLoaded(List<LiveData> list, String type) {
        if (type.equals("now")) {
            listAll.addAll(0, list);
        }
        if (type.equals("soon")) {
            listAll.addAll(list);
        }
        Log.d("t1t1", type, listAll.size());
        // Only the call for the second list to arrive passes this check.
        if (isSoonLoaded && isNowLoaded) {
            for (int i = 0; i < listAll.size(); i++) {
                LiveData data = listAll.get(i);
                // Only "now" entries can have a nonzero doubl, since parseSoonList never sets it;
                // i is passed so each reply writes into the right entry.
                if (data.doubl != 0) {
                    getInfoChannel(i, data);
                    getInfoLive(i, data.idLive);
                }
            }
            // With no such entries the list is complete already.
            endLoadedInfoChannel();
        }
    }

    /**
     * Fires the listener only when every channel lookup and every live-play lookup has reported
     * back, or at once when there are none.
     */
    private void endLoadedInfoChannel() {
        // Example: 2 entries with doubles give countInfoChannel 2. After both channel replies and
        // one live reply the counts are 2, 2, 1 and nothing fires; the last live reply makes them
        // 2, 2, 2 and the listener gets listAll.
        if (countLoadedInfoChannel == countInfoChannel &&
                countInfoChannel == countLoadedLiveChannel) {
            if (mListener != null) {
                mListener.compliteLoad(listAll);
            }
        }

    }

    private void getNowList(OnCompliteLoad onCompliteLoad) {
        String url = DOMEN + "/api/v1/lives/acceptors/8/?time=now";
        Log.d("getNowList", url);
        Ion.with(mContext)
                .load(url)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // Every failure is reported as an error; a timeout is also sent to
                        // analytics.
                        if (e != null) {
                            // The class is compared with ==, so only an exception of exactly
                            // TimeoutException is counted, not a subclass.
                            if (e.getClass() == TimeoutException.class) {
                                Analitics.eventSend(mContext, "TORROVIA", "Timeout exceeded");
                            }
                            onCompliteLoad.error("Сервер временно недоступен");
                        }
                        if (result != null) {
                            int code = result.getHeaders().code();
                            // A non-200 reply is logged and reported as an error.
                            if (code == 200) {
                                // parseNowList catches its own JSON and null errors, so a bad body
                                // gives an empty or partial list here, not an exception.
                                onCompliteLoad.compliteLoad(parseNowList(result.getResult()));
                            } else {
                                Analitics.eventSend(mContext, "TORROVIA", "Error", ""+code);
                                onCompliteLoad.error("Сервер временно недоступен");
                            }

                        }
                    }
                });

    }


    private void getSoonList(OnCompliteLoad onCompliteLoad) {
        String url = DOMEN + "/api/v1/lives/acceptors/8/?time=soon";
        Log.d("getSoonList", url);
        Ion.with(mContext)
                .load(url)
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        if (e != null) {
                            if (e.getClass() == TimeoutException.class) {
                                Analitics.eventSend(mContext, "TORROVIA", "Timeout exceeded");
                            }
                            onCompliteLoad.error("Сервер временно недоступен");
                        }
                        if (result != null) {
                            int code = result.getHeaders().code();
                            // Unlike the now list, a non-200 reply is only logged: its body is
                            // still parsed and passed on as a success, so the soon stage still
                            // completes.
                            if (code != 200) {
                                Analitics.eventSend(mContext, "TORROVIA", "Error", ""+code);
                            }
                            onCompliteLoad.compliteLoad(parseSoonList(result.getResult()));
                        }
                    }
                });

    }

    /**
     * Entries with a "channels" object become channel streams. Others are kept only when
     * realDateStartTS is set, and become timed broadcasts; anything else is dropped. A JSON or
     * null error stops the loop and returns what was collected so far.
     */
    private List<LiveData> parseNowList(String json) {
        List<LiveData> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            JSONObject metadata = jsonObject.getJSONObject("metadata");
            // Server clock, passed to convertDate to shift each entry's times.
            long serverTime = metadata.getLong("serverTime");

            for (int i = 0; i < jsonArray.length(); i++) {
                LiveData liveData = new LiveData();
                JSONObject live = jsonArray.getJSONObject(i);
                liveData.idLive = live.getInt("id");

                boolean goAdd = false;
                if (live.has("channels")) {
                    goAdd = true;
                    liveData.isLive = true;
                    liveData.isChannel = true;
                    JSONObject channels = live.getJSONObject("channels");
                    liveData.idChannel = channels.getInt("id");
                    liveData.name = channels.getString("title");
                    // Densities up to 2 use the "l" logo, higher ones "xl"; for example 1.5 gives
                    // "l" and 2.625 gives "xl".
                    if (density <= 1) {
                        liveData.imageSrc = channels.getJSONObject("logo").getJSONObject("l").getString("url");
                    } else if (density <= 1.5) {
                        liveData.imageSrc = channels.getJSONObject("logo").getJSONObject("l").getString("url");
                    } else if (density <= 2) {
                        liveData.imageSrc = channels.getJSONObject("logo").getJSONObject("l").getString("url");
                    } else if (density <= 3) {
                        liveData.imageSrc = channels.getJSONObject("logo").getJSONObject("xl").getString("url");
                    } else if (density <= 4) {
                        liveData.imageSrc = channels.getJSONObject("logo").getJSONObject("xl").getString("url");
                    } else {
                        liveData.imageSrc = channels.getJSONObject("logo").getJSONObject("xl").getString("url");
                    }

                    // countInfoChannel grows here, before endLoaded runs, which is why the
                    // completion check can compare against it. A double of 0 gets no lookups.
                    if (live.has("double")) {
                        liveData.doubl = live.getInt("double");
                        if (liveData.doubl != 0) countInfoChannel++;
                    }
                } else {
                    // isNull is true for both a missing key and a JSON null, so either drops the
                    // entry.
                    if (!live.isNull("realDateStartTS")) {
                        goAdd = true;
                        liveData.isChannel = false;
                        liveData.name = live.getString("title");
                        liveData.isLive = true;

                        // convertDate applies the server-to-device hour shift;
                        // getDateCurrentTimeZone2 then takes off the default-zone offset that
                        // convertDate added to the start value.
                        liveData.timeStart = convertDate(serverTime, live.getLong("realDateStartTS"));
                        liveData.timeStart = getDateCurrentTimeZone2(liveData.timeStart);
                        liveData.timeEnd = convertDate(serverTime, live.getLong("realDateEndTS"));
                        liveData.timeEnd = getDateCurrentTimeZone2(liveData.timeEnd);
                        // The image comes from the entry's "pictures" string, not from a nested
                        // logo object as for channels.
                        liveData.imageSrc = live.getString("pictures");
                    }
                }


                if (goAdd) {
                    list.add(liveData);

                }

            }

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        } catch (NullPointerException e) {
            Log.e("NullPointerException", e.getMessage());
        }

        return list;
    }

    /**
     * Picks the double id for the device's offset; when none matches (parseDoubles gives -2) or
     * the request fails, the feed's own "double" value is used.
     */
    private void getInfoChannel(final int i, final LiveData stream) {
        StreamApi.getStream(mContext, stream.idLive, new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                // An exception is only logged; the null check on result below decides the
                // fallback.
                if (e != null) {
                    Log.d("sendError");
                }
                if (result != null) {
                    int id = parseDoubles(result);
                    // parseDoubles gives -2 when nothing matches, and only positive ids are used,
                    // so 0 also falls back to the feed's value.
                    if (id > 0) {
                        getInfoChannel2(i, stream.idChannel, id);
                    } else {
                        getInfoChannel2(i, stream.idChannel, stream.doubl);
                    }
                } else {
                    getInfoChannel2(i, stream.idChannel, stream.doubl);
                }
            }
        });

    }

    private void getInfoChannel2(final int i, int idChannel, int doublId) {

        // Reads the title of the first item in this channel-and-double's "data" array into the
        // entry's subName. An empty array, bad JSON or a null reply leaves subName as "".
        String url = DOMEN + "/api/v1/tvps/channels/" + idChannel + "/doubles/" + doublId + "/?time=now";
        Log.d("getInfoChannel", url);
        Ion.with(mContext)
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        try {
                            if (result != null) {
                                if (new JSONObject(result).has("data")) {
                                    listAll.get(i).subName = new JSONObject(result).getJSONArray("data").getJSONObject(0).getString("title");
                                }
                            }
                        } catch (JSONException e1) {
                        }
                        // Counted after the try, so failed requests and bad JSON still count
                        // toward completion instead of holding it up.
                        countLoadedInfoChannel++;

                        endLoadedInfoChannel();

                    }
                });
    }

    private void getInfoLive(final int i, int id) {
        // Reads the "errors" text of the first media item in the play data into the entry's error
        // field. A null reply or any missing level leaves the default "".
        String url = DOMEN + "/iframe/live-play/id/" + id;
        Log.d("getInfoLive", url);

        Ion.with(mContext)
                .load(url)
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result != null) {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                jsonObject = jsonObject.getJSONObject("data").getJSONObject("playlist").getJSONArray("medialist").getJSONObject(0);
                                listAll.get(i).error = jsonObject.getString("errors");
                            } catch (JSONException e1) {
                            }
                        }

                        // Counted on every reply, as in getInfoChannel2, so that
                        // endLoadedInfoChannel can reach its total.
                        countLoadedLiveChannel++;
                        endLoadedInfoChannel();


                    }
                });


    }

    /**
     * m1 is device now cut from milliseconds to whole hours and m2 is the server time cut from
     * seconds to whole hours. Their difference, less 3, is added in seconds to the shifted value,
     * and the sum is scaled by 1000. Example with a zero zone offset: now 36,000,000 (10 h),
     * serverTime 32,400 (9 h), up 32,400 gives 10 - 9 - 3 = -2 h, so (32,400 - 7,200) * 1000 =
     * 25,200,000.
     */
    private long convertDate(long time, long up) {
        long m1 = getDateCurrentTimeZone(System.currentTimeMillis());
        long m2 = getDateCurrentTimeZone(time);
        return (getDateCurrentTimeZone(up) + (m1 / 1000 / 60 / 60 - m2 / 60 / 60 - 3) * 60 * 60) * 1000;
    }

    /**
     * Every entry is kept, marked neither live nor channel, and doubl stays 0, so soon entries
     * never start lookups.
     */
    private List<LiveData> parseSoonList(String json) {
        List<LiveData> list = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("data");
            JSONObject metadata = jsonObject.getJSONObject("metadata");
            long serverTime = metadata.getLong("serverTime");
            // The server time is also saved to shared preferences under "server_time"; commit
            // writes it synchronously.
            Utils.getSharedPreferencesEditor(mContext).putLong("server_time", serverTime).commit();


            for (int i = 0; i < jsonArray.length(); i++) {
                LiveData liveData = new LiveData();
                JSONObject live = jsonArray.getJSONObject(i);
                liveData.idLive = live.getInt("id");


                liveData.isChannel = false;
                liveData.name = live.getString("title");
                liveData.isLive = false;

                liveData.timeStart = convertDate(serverTime, live.getLong("realDateStartTS"));
                liveData.timeStart = getDateCurrentTimeZone2(liveData.timeStart);

                liveData.timeEnd = convertDate(serverTime, live.getLong("realDateEndTS"));
                liveData.timeEnd = getDateCurrentTimeZone2(liveData.timeEnd);

                liveData.imageSrc = live.getString("pictures");

                list.add(liveData);


            }

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        } catch (NullPointerException e) {
            Log.e("NullPointerException", e.getMessage());
        }

        return list;
    }

    /**
     * Сдвигает время на смещение текущего часового пояса
     */
    public long getDateCurrentTimeZone(long date) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(date);
            // The offset is read at the given instant, so daylight saving on that date counts;
            // e.g. a zone at +2 h adds 7,200,000 ms.
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            return calendar.getTimeInMillis();
        } catch (Exception e) {

        }
        // Reached only if the Calendar work throws; the caller then gets 0.
        return 0;
    }

    /**
     * Opposite shift to getDateCurrentTimeZone: subtracts the default zone's offset at the given
     * instant, e.g. 7,200,000 ms at +2 h, and returns 0 if the Calendar work throws.
     */
    public long getDateCurrentTimeZone2(long date) {
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(date);
            calendar.add(Calendar.MILLISECOND, -tz.getOffset(calendar.getTimeInMillis()));
            return calendar.getTimeInMillis();
        } catch (Exception e) {

        }
        return 0;
    }


    /**
     * compliteLoad receives the merged list and error a message for the user; loadList also uses
     * this interface for each half of the load.
     */
    public interface OnCompliteLoad {
        void compliteLoad(List<LiveData> list);

        void error(String msg);
    }

    /**
     * Maps the offset from getOffsetTimeZone to one double title: 0 to the first title checked, N
     * from 1 to 9 to the "+N" title. Offsets outside 0 to 9, no matching title or a missing "time"
     * key give -2; if several entries match, the last one wins.
     */
    private int parseDoubles(String json) {
        int diferentTime = 0;
        int double_id = -2;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String timeJson = jsonObject.getString("time");
            diferentTime = getOffsetTimeZone(timeJson);
            Log.d("diferentTime", diferentTime);
            // The has and isNull checks let a missing or null "data" or "doubles" return -2
            // without an exception.
            if (jsonObject.has("data") && !jsonObject.isNull("data")) {
                JSONObject data = jsonObject.getJSONObject("data");
                if (data.has("doubles") && !data.isNull("doubles")) {
                    JSONArray doubles = data.getJSONArray("doubles");
                    for (int i = 0; i < doubles.length(); i++) {
                        String title = doubles.getJSONObject(i).getString("title");
                        Log.d("title", title);
                        if (diferentTime == 0 && title.equals("Европейский дубль")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                        if (diferentTime == 1 && title.equals("Дубль +1")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                        if (diferentTime == 2 && title.equals("Дубль +2")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                        if (diferentTime == 3 && title.equals("Дубль +3")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                        if (diferentTime == 4 && title.equals("Дубль +4")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                        if (diferentTime == 5 && title.equals("Дубль +5")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                        if (diferentTime == 6 && title.equals("Дубль +6")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                        if (diferentTime == 7 && title.equals("Дубль +7")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                        if (diferentTime == 8 && title.equals("Дубль +8")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                        if (diferentTime == 9 && title.equals("Дубль +9")) {
                            double_id = doubles.getJSONObject(i).getInt("double_id");
                        }
                    }

                }
            }
        } catch (JSONException e) {
            Log.e(e);
        }
        Log.d("double_id", double_id);
        return double_id;
    }

    /**
     * Whole hours between device now and the given server time, less 3, rounded to the nearest
     * hour. Example: device 15:00, server text 12:00 gives 3 - 3 = 0. An unparseable string gives 0.
     */
    private int getOffsetTimeZone(String time) {
        // SimpleDateFormat parses in the device's default zone, so the text is read as local time;
        // any text after the matched fields is ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US);
        try {
            Date date = sdf.parse(time);
            // Both times are cut to whole minutes before dividing by 60.0; e.g. 179 minutes gives
            // 2.98, rounded to 3, then 0 after subtracting 3.
            int count = (int) Math.round(((new Date().getTime() / 1000 / 60) - (date.getTime() / 1000 / 60)) / 60.0) - 3;
            Log.d("Time zone",date,count);
            return count;
        } catch (ParseException e) {
            Log.e("Time zone", e);
        }
        return 0;
    }
}
