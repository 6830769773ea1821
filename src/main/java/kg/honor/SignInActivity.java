/*
 * Signs a user in against the server and opens the main screen; it also leads to sign-up and
 * switches the interface language. Both sign-in and sign-up first need every permission in
 * PERMISSIONS. If any is missing, the system is asked, mActionType records which button was
 * pressed, and onRequestPermissionsResult replays that action once all are granted. Sign-in checks
 * the two fields and posts the login as a query parameter, the password in the body, through
 * MyHTTP. When a token comes back, it is stored with the rest of the response in the shared
 * "prefs" file before the task is replaced with MainActivity.
 */
package kg.honor;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import utils.MyHTTP;

public class SignInActivity extends AppCompatActivity {

    public static final int PERMISSION_ALL = 100;
    /**
     * Holds "sign_in" or "sign_up" so the permission callback knows which click to repeat. It is
     * null until a button is pressed, and is kept across a recreate while the system asks.
     */
    String mActionType;

    private EditText edtUserEmail, edtUserPass;
    private TextInputLayout tilEmail, tilPass;
    private SharedPreferences prefs;
    private Context mContext = this;

    /**
     * All of these must be granted before either action goes on. hasPermissions stops at the first
     * one that is not granted.
     */
    String[] PERMISSIONS = {
            Manifest.permission.INTERNET,
            Manifest.permission.VIBRATE,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_signin);

        prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        setTitle(R.string.app_name);

        edtUserEmail = findViewById(R.id.edt_email);
        edtUserPass = findViewById(R.id.edt_pass);

        tilEmail = findViewById(R.id.input_layout_email);
        tilPass = findViewById(R.id.input_layout_pass);

        if (savedInstanceState != null)
            mActionType = savedInstanceState.getString("action_type");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("action_type", mActionType);
    }

    public void clickSignUp(View v) {
        mActionType = "sign_up";
        // When permissions are missing, navigation waits; the permission callback later calls this
        // method again with a null view.
        if (!hasPermissions(mContext, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            return;
        }
        startActivity(new Intent(mContext, SignUpActivity.class));
    }

    public void clickSignIn(View v) {
        Log.e("clickSignIn", "click");
        mActionType = "sign_in";
        if (!hasPermissions(mContext, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            Log.e("clickSignIn", "true return");
            return;
        }
        Log.e("clickSignIn", "false");
        tilPass.setErrorEnabled(false);
        tilEmail.setErrorEnabled(false);
        // Both fields are checked without stopping at the first failure, so both error messages
        // can show at once.
        boolean noErrors = true;

        if (edtUserPass.getText().toString().equals("")) {
            tilPass.setError(mContext.getString(R.string.validation_empty_field));
            tilPass.setErrorEnabled(true);
            noErrors = false;
        }

        if (edtUserEmail.getText().toString().equals("")) {
            tilEmail.setError(mContext.getString(R.string.validation_empty_field));
            tilEmail.setErrorEnabled(true);
            noErrors = false;
        }

        if (!noErrors) return;

        // URLEncoder.encode with one argument uses the platform default charset and turns spaces
        // into plus signs, e.g. "a b@c" becomes "a+b%40c". The empty checks above test the
        // untrimmed text, while trimming happens only here. The password travels in the POST
        // body, where URL logs don't record it.
        String url = "/auth/login?login=" + URLEncoder.encode(edtUserEmail.getText().toString().trim());
        RequestParams params = new RequestParams("password", edtUserPass.getText().toString().trim());


        MyHTTP.post(url, params, new JsonHttpResponseHandler() {

            // Created in onStart and dismissed in onFinish. Because it is not cancelable, Back
            // cannot dismiss it while the request runs.
            ProgressDialog dialog;

            @Override
            public void onStart() {
                dialog = new ProgressDialog(mContext);
                dialog.setMessage(getResources().getString(R.string.signing_in));
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A non-null api_token is the only sign of success. Otherwise the server's
                    // message field is shown, and a missing message lands in the catch below as a
                    // data error.
                    if (!response.isNull("api_token")) {
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("token", response.getString("api_token"));
                        // The token is stored under its own key and removed first, so user_data
                        // holds the remaining user fields without it.
                        response.remove("api_token");
                        editor.putString("user_data", response.toString());
                        editor.apply();

                        Intent i = new Intent(mContext, MainActivity.class);
                        // Clearing the task means Back from the main screen will not return to
                        // sign-in; finish also ends this activity at once.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);

                        finish();

                    } else {
                        showError(response.getString("message"));
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(mContext.getString(R.string.data_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Called for failures whose body is plain text rather than JSON. That text itself
                // is never shown, only the generic network message.
                showError(mContext.getString(R.string.network_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // A null errorResponse, as with no connection, or one without a message throws
                    // here, and the generic network message shows instead.
                    showError(errorResponse.getString("message"));
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(mContext.getString(R.string.network_error));
                }
            }

            @Override
            public void onFinish() {
                // The null check keeps this from failing if onStart did not create the dialog.
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sign_in, menu);

        // Only the option for the other language is shown. An unset preference counts as Russian,
        // the same default the settings screen uses.
        if (prefs.getString("language", "ru").equals("ru")) {
            menu.findItem(R.id.action_to_english).setVisible(true);
            menu.findItem(R.id.action_to_russian).setVisible(false);
        }else{
            menu.findItem(R.id.action_to_english).setVisible(false);
            menu.findItem(R.id.action_to_russian).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_to_english:
                // Saved before the recreate so the choice outlives the restart. Every branch still
                // falls through to the superclass call below.
                prefs.edit().putString("language", "en").apply();
                restartInLocale(new Locale("en"));
                break;

            case R.id.action_to_russian:
                prefs.edit().putString("language", "ru").apply();
                restartInLocale(new Locale("ru"));
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void showError(String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(mContext);
        b.setTitle(getString(R.string.attention));
        b.setMessage(message);
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        b.create().show();
    }

    /**
     * The same locale switch as in SettingsFragment: the default locale and resource configuration
     * are replaced, then recreate rebuilds this activity and its menu.
     */
    private void restartInLocale(Locale locale) {
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        recreate();
    }

    /**
     * Returns true when context or permissions is null, and also for an empty list. Otherwise it
     * returns false at the first permission not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    Timber.e("hasPermissions %s", "false");
                    return false;
                }
            }
        }
        Log.e("hasPermissions", "true");
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_ALL: {
                Log.e("onRequestPermissions", "PERMISSION_ALL");
                // An empty grantResults, as when the request is interrupted, counts as denied. The
                // loop then needs every entry granted, e.g. {granted, granted, denied} gives
                // false.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                for (int g : grantResults) {
                    permissionGranted = permissionGranted && (g == PackageManager.PERMISSION_GRANTED);
                }
                Log.e("onRequestPermissions", mActionType + ", granted " + permissionGranted);
                if (permissionGranted) {
                    // Replays the click that triggered the request; passing null works because
                    // neither click method reads its view. If permission was denied, nothing
                    // happens until the user presses again.
                    switch (mActionType) {
                        case "sign_in":
                            clickSignIn(null);
                            break;
                        case "sign_up":
                            clickSignUp(null);
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }
}
