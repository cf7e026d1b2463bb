/*
 * Asks an external IP-check page for the device's public address and passes the text it finds to
 * the callback. Nothing is stored, so each new instance makes exactly one request.
 */
package com.torrovia.russiatv.api;

import android.content.Context;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class RequestIp {


    public interface OnComplete{
        void completeLoad(String ip);
    }

    /**
     * The request starts right in the constructor; the answer arrives later through onComplete.
     */
    public RequestIp(Context context, final OnComplete onComplete) {
        String url = "http://www.dyndns.org/cgi-bin/check_ip.cgi";
        Ion.with(context)
                .load(url)
                .userAgent("mobile-russiatv-android")
                .noCache()
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        if (result != null) {
                            String[] split = result.split("Current IP Address: ");
                            if (split.length > 1) {
                                // Cuts at "</body>"; if that tag is absent, split2[0] is the whole
                                // remainder after the marker, spaces and all.
                                String[] split2 = split[1].split("</body>");
                                onComplete.completeLoad(split2[0]);
                            } else {
                                // A reply without the marker yields the literal text "null", not a
                                // null reference; a failed request (null result) calls back null.
                                onComplete.completeLoad("null");
                            }

                        } else {
                            onComplete.completeLoad(null);
                        }
                    }
                });


    }


}
