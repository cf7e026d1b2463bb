// Stand-in for ExoPlayer v1's ManifestFetcher, for single loads: fetches a manifest over HTTP with
// HttpURLConnection on a thread of its own and hands the parsed manifest, or the error, to a looper.
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ManifestFetcher<T> {

    public interface Parser<T> {
        /**
         * connectionUrl is where the manifest was read from, after redirects.
         */
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private static final int TIMEOUT_MS = 8000;

    private final String manifestUrl;
    private final String userAgent;
    private final Parser<T> parser;

    public ManifestFetcher(String manifestUrl, String userAgent, Parser<T> parser) {
        this.manifestUrl = manifestUrl;
        this.userAgent = userAgent;
        this.parser = parser;
    }

    public void singleLoad(Looper callbackLooper, final ManifestCallback<T> callback) {
        final Handler handler = new Handler(callbackLooper);
        new Thread("ManifestFetcher") {
            @Override
            public void run() {
                try {
                    final T manifest = load();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifest(manifest);
                        }
                    });
                } catch (final IOException e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSingleManifestError(e);
                        }
                    });
                }
            }
        }.start();
    }

    private T load() throws IOException {
        // Only HTTP and HTTPS URLs load here, whereas ExoPlayer reads the manifest through
        // whatever data source it is given.
        URLConnection urlConnection = new URL(manifestUrl).openConnection();
        if (!(urlConnection instanceof HttpURLConnection)) {
            throw new IOException("Not an HTTP URL: " + manifestUrl);
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", userAgent);
            int responseCode = connection.getResponseCode();
            // Any code outside 2xx gives a plain IOException, where ExoPlayer's HTTP data source
            // throws InvalidResponseCodeException carrying the code.
            if (responseCode < 200 || responseCode > 299) {
                throw new IOException("HTTP " + responseCode + " for " + manifestUrl);
            }
            InputStream inputStream = connection.getInputStream();
            try {
                return parser.parse(connection.getURL().toString(), inputStream);
            } finally {
                inputStream.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
