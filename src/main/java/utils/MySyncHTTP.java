/*
 * Mirrors the asynchronous helper with a SyncHttpClient, whose calls block the calling thread
 * until the response and its handler callbacks finish. That suits code already on a background
 * thread, such as the Firebase services. Each overload sets a 60-second timeout on the single
 * static client, adds headers first where a token is given, and sends to BASE_URL plus the
 * relative path.
 */
package utils;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

public class MySyncHTTP {

    private static final String BASE_URL = "https://backend.example/api/v1";

    /**
     * Shared by every call, so the timeout and headers set below live on this one object.
     */
    private static SyncHttpClient client = new SyncHttpClient();

    public static void get(String url, JsonHttpResponseHandler responseHandler) {
        client.setTimeout(60*1000);
        client.get(getAbsoluteUrl(url), responseHandler);
    }

    public static void get(String url, TextHttpResponseHandler responseHandler) {
        client.setTimeout(60*1000);
        client.get(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * Headers must be added before get, because the request is sent with whatever the client holds
     * at that moment.
     */
    public static void get(String url, String access_token, TextHttpResponseHandler responseHandler) {
        client.setTimeout(60*1000);
        client.addHeader("Accept", "application/json");
        client.addHeader("Authorization", access_token);
        client.get(getAbsoluteUrl(url), responseHandler);
    }

    /**
     * Unlike the matching asynchronous overload, this one sets no Accept header.
     */
    public static void post(String url, JsonHttpResponseHandler responseHandler) {
        client.setTimeout(60*1000);
        client.post(getAbsoluteUrl(url), responseHandler);
    }

    public static void post(String url, String access_token, JsonHttpResponseHandler responseHandler) {
        client.setTimeout(60*1000);
        client.addHeader("Accept", "application/json");
        // access_token goes into Authorization unchanged. Callers pass the stored "token"
        // preference, or an empty string when none is saved.
        client.addHeader("Authorization", access_token);
        client.post(getAbsoluteUrl(url), responseHandler);
    }

    public static void post(String url, RequestParams params, JsonHttpResponseHandler responseHandler) {
        client.setTimeout(60*1000);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, TextHttpResponseHandler responseHandler) {
        client.setTimeout(60*1000);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    private static String getAbsoluteUrl(String relativeUrl) {
        // Plain concatenation, so a relative path needs its leading "/", e.g.
        // "/customer/token?..." is appended directly after the version segment.
        return BASE_URL + relativeUrl;
    }
}
