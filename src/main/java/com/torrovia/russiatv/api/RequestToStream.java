/*
 * Runs one GET for a URL the caller supplies and reports the HTTP status and body as a Result,
 * built fresh for each reply. Every Result built here has an empty ip.
 */
package com.torrovia.russiatv.api;

import android.content.Context;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

public class RequestToStream {
    /**
     * Passed to the callback only for a failed request.
     */
    private static final int MY_CODE_ERROR = 666;
    private static final String TAG = "RequestToStream";

    /**
     * Non-static inner class, so code outside this class can only create it from an instance, as
     * in request.new Result().
     */
    public class Result {
        public int code;
        public String body;
        public String ip;

        public Result(int code, String body, String ip) {
            this.code = code;
            this.body = body;
            this.ip = ip;
        }
        public Result() {}

    }
    public interface OnCompleteLoad{
        void completeLoad(Result r);
    }
    public RequestToStream() {

    }

    public void execute(Context context, String url, final OnCompleteLoad onCompleteLoad) {
        Log.d(TAG, "execute "+url);
        Ion.with(context)
                .load(url)
                .userAgent("mobile-russiatv-android")
                .noCache()
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // A failure gives the 666 code, and only that, even if a response object
                        // without headers is also present.
                        if (e != null) {
                            onCompleteLoad.completeLoad(new Result(MY_CODE_ERROR,"",""));
                        } else if (result != null) {
                            Result r = new Result(result.getHeaders().code(), result.getResult(),"");
                            onCompleteLoad.completeLoad(r);
                        }

                    }
                });


    }



}
