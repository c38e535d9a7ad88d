package com.peldedex.android.med.util;

import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.ConsoleRequestLogger;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;

import java.io.IOException;
import java.net.HttpURLConnection;

import static com.peldedex.android.med.util.LogUtils.LOGD;
import static com.peldedex.android.med.util.LogUtils.makeLogTag;

/**
 * Blocking web calls that return the reply's body; run them off the main thread.
 */
public class HttpUtil {

    private static final String TAG = makeLogTag(HttpUtil.class);

    private HttpUtil() {
    }

    public static String doGet(String url) throws IOException {
        return body(url, client().get(canonical(url), null));
    }

    /**
     * Percent-encodes the characters that a URL can't hold as they are (quotes, spaces...), as
     * Android's HTTP client does before it sends a request.
     */
    private static String canonical(String url) {
        StringBuilder canonical = new StringBuilder();
        for (char c : url.toCharArray()) {
            canonical.append(" \"<>\\^`{|}".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
        }
        return canonical.toString();
    }

    /**
     * Posts the parameters form-encoded.
     */
    public static String doPost(String url, ParameterMap params) throws IOException {
        return body(url, client().post(url, params));
    }

    private static BasicHttpClient client() {
        BasicHttpClient client = new BasicHttpClient();
        client.setRequestLogger(new ConsoleRequestLogger() {
            @Override
            public void logRequest(HttpURLConnection uc, Object content) {
            }

            @Override
            public void logResponse(HttpResponse res) {
                LOGD(TAG, res.getStatus() + " " + res.getUrl());
            }
        });
        return client;
    }

    private static String body(String url, HttpResponse response) throws IOException {
        if (response == null) {
            throw new IOException("No reply from " + url);
        }
        return response.getBodyAsString();
    }

}
