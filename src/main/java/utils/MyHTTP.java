/*
 * Sends asynchronous requests to one fixed backend through a single static AsyncHttpClient shared
 * by every call. Each overload sets a 60-second timeout and prefixes the relative path with
 * BASE_URL before sending. Some overloads also add JSON Accept and raw-token Authorization
 * headers.
 */
package utils;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

public class MyHTTP {

	private static final String BASE_URL = "https://backend.example/api/v1";

	/**
	 * One static client serves all callers, so headers and timeout are set on this shared object,
	 * not on a single request.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, TextHttpResponseHandler responseHandler) {
		// 60*1000 ms is 60000 ms, i.e. 60 seconds.
		client.setTimeout(60*1000);
		client.get(getAbsoluteUrl(url), responseHandler);
	}

	public static void get(String url, String access_token, JsonHttpResponseHandler responseHandler) {
		client.setTimeout(60*1000);
		client.addHeader("Accept", "application/json");
		// The token string is sent exactly as given, with no scheme prefix added.
		client.addHeader("Authorization", access_token);
		client.get(getAbsoluteUrl(url), responseHandler);
	}

	public static void post(String url, JsonHttpResponseHandler responseHandler) {
		client.setTimeout(60*1000);
		client.addHeader("Accept", "application/json");
		client.post(getAbsoluteUrl(url), responseHandler);
	}

	public static void post(String url, String access_token, JsonHttpResponseHandler responseHandler) {
		client.setTimeout(60*1000);
		client.addHeader("Accept", "application/json");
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
		// Plain concatenation, so paths must start with "/", e.g. "/chat/messages" is appended
		// directly after the version segment.
		return BASE_URL + relativeUrl;
	}
}
