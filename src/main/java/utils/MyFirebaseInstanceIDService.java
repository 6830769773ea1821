/*
 * Handles a newly issued Firebase registration token. It saves the token in the private "prefs"
 * file under "push_key". Only if a "token" entry already exists there does it post the push key to
 * the customer token endpoint, using that stored value as the Authorization header. The reply's
 * error_code is read but not used, and failures are ignored.
 */
package utils;

import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

	private SharedPreferences mPrefs;

	@Override
	public void onTokenRefresh() {
		super.onTokenRefresh();

		String refreshedToken = FirebaseInstanceId.getInstance().getToken();

		// mPrefs is first assigned here, so sendToken must only run after this line.
		mPrefs = getSharedPreferences("prefs", MODE_PRIVATE);
		mPrefs.edit().putString("push_key", refreshedToken).apply();

		if (mPrefs.contains("token")){
			//Send token to server
			sendToken();
		}
	}

	private void sendToken(){
		// The push key is read back from the preferences that were just written, so it equals
		// refreshedToken.
		String url = "/customer/token?"+
				"&os=android"+
				"&push_token="+mPrefs.getString("push_key", "");
		MySyncHTTP.post(url, mPrefs.getString("token", ""), new JsonHttpResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
				int errorCode;
				try {
					errorCode = response.getInt("error_code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onFinish() {

			}
		});
	}



}
