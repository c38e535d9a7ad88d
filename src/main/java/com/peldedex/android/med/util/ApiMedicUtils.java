package com.peldedex.android.med.util;

import com.turbomanage.httpclient.ParameterMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Login to the symptom checker's health service.
 */
public class ApiMedicUtils {

    private ApiMedicUtils() {
    }

    /**
     * Posts the user and secret to the login url and returns the token of its reply; blocks, so
     * run it off the main thread.
     *
     * @throws IOException when the login is refused or can't be reached
     */
    public static String getToken(String url, String user, String secret) throws IOException {
        ParameterMap params = new ParameterMap();
        params.add("user", user);
        params.add("secret", secret);
        String reply = HttpUtil.doPost(url, params);
        try {
            return new JSONObject(reply).getString("Token");
        } catch (JSONException e) {
            throw new IOException("Login refused: " + reply, e);
        }
    }
}
