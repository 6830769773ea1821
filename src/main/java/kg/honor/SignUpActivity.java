/*
 * Collects registration details, lets the user pick a region from a separate list screen, and
 * registers the account with the server. The list screen returns an id and a title through
 * onActivityResult. The title fills the region field so it passes the empty check, and the id is
 * kept for the request. clickSignUp clears old errors, checks the required fields and builds a
 * query string, with the passwords in the body, for MyHTTP.post. When a token comes back, it and
 * the remaining user data are saved in the "prefs" file and the task is replaced with
 * MainActivity.
 */
package kg.honor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MyHTTP;

public class SignUpActivity extends AppCompatActivity {
    private Context mContext = this;
    private SharedPreferences prefs;

    private TextInputLayout mInputLayoutLogin, mInputLayoutPassword,
            mInputLayoutName, mInputLayoutEmail, mInputLayoutPhone,
            mInputLayoutRegion, mInputLayoutCity, mInputLayoutStreet, mInputLayoutShopName;

    private EditText mEdtLogin, mEdtPassowrd, mEdtName,
            mEdtEmail, mEdtPhone, mEdtRegion, mEdtCity, mEdtStreet, mEdtShopName;

    /**
     * Region id sent with the request. It stays "0" until a region is picked and is appended
     * without URL encoding.
     */
    private String mRegionId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_signup);

        // The Up arrow this enables is handled in onOptionsItemSelected by finishing this
        // activity.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.sign_up);
        prefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        initView();
    }

    public void clickSignUp(View v) {
        // Errors from an earlier attempt are cleared before checking again, so only the fields
        // that are empty now get flagged.
        mInputLayoutLogin.setErrorEnabled(false);
        mInputLayoutPassword.setErrorEnabled(false);
        mInputLayoutName.setErrorEnabled(false);
        mInputLayoutEmail.setErrorEnabled(false);
        mInputLayoutPhone.setErrorEnabled(false);
        mInputLayoutRegion.setErrorEnabled(false);
        mInputLayoutCity.setErrorEnabled(false);
        mInputLayoutStreet.setErrorEnabled(false);
        mInputLayoutShopName.setErrorEnabled(false);

        boolean noError = true;
        // Every field goes through validField without short-circuiting, so all empty fields are
        // flagged in one pass.
        if (!validField(mEdtLogin, mInputLayoutLogin)) noError = false;
        if (!validField(mEdtPassowrd, mInputLayoutPassword)) noError = false;
        if (!validField(mEdtName, mInputLayoutName)) noError = false;
        if (!validField(mEdtPhone, mInputLayoutPhone)) noError = false;
        if (!validField(mEdtRegion, mInputLayoutRegion)) noError = false;
        if (!validField(mEdtCity, mInputLayoutCity)) noError = false;
        if (!validField(mEdtStreet, mInputLayoutStreet)) noError = false;
        if (!validField(mEdtShopName, mInputLayoutShopName)) noError = false;

        if (!noError) return;

        // Values are trimmed and URL-encoded with the platform default charset. The same password
        // fills both password and re_password, so the two always match; they travel in the POST
        // body, where URL logs don't record them.
        String url = "/auth/register?login=" + URLEncoder.encode(mEdtLogin.getText().toString().trim());
        RequestParams params = new RequestParams("password", mEdtPassowrd.getText().toString().trim(),
                "re_password", mEdtPassowrd.getText().toString().trim());
        url += "&name=" + URLEncoder.encode(mEdtName.getText().toString().trim());
        url += "&email=" + URLEncoder.encode(mEdtEmail.getText().toString().trim());
        url += "&phone=" + URLEncoder.encode(mEdtPhone.getText().toString().trim());
        url += "&region_id=" + mRegionId;
        url += "&city=" + URLEncoder.encode(mEdtCity.getText().toString().trim());
        url += "&address=" + URLEncoder.encode(mEdtStreet.getText().toString().trim());
        url += "&shop_name=" + URLEncoder.encode(mEdtShopName.getText().toString().trim());
        url += "&customer_group_id=1";

        MyHTTP.post(url, params, new JsonHttpResponseHandler() {

            ProgressDialog dialog;

            @Override
            public void onStart() {
                dialog = new ProgressDialog(mContext);
                dialog.setMessage(getResources().getString(R.string.signing_up));
                dialog.setCancelable(false);
                dialog.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // Success is shown only by a non-null api_token. The token is saved and
                    // removed from the response, and the rest is stored as user_data in a second
                    // edit.
                    if (!response.isNull("api_token")) {
                        prefs.edit().putString("token", response.getString("api_token")).apply();
                        response.remove("api_token");
                        prefs.edit().putString("user_data", response.toString()).apply();
                        Intent i = new Intent(mContext, MainActivity.class);
                        // Clearing the task keeps Back on the main screen from returning to
                        // registration or sign-in.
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
                // Called for failures whose body is plain text rather than a JSON object or array;
                // the generic network message is shown.
                showError(mContext.getString(R.string.network_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

                // Only a 422 status shows the server's message. Any other status with a JSON
                // object body shows no dialog, though onFinish still dismisses the progress
                // dialog. A missing message is caught and printed.
                if (statusCode == 422) {
                    try {
                        showError(errorResponse.getString("message"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                // An error body that is a JSON array also gets the generic network message.
                showError(mContext.getString(R.string.network_error));
            }

            @Override
            public void onFinish() {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Returns false and shows the empty-field error on the layout only when the text is exactly
     * empty, so text of only spaces passes.
     */
    private boolean validField(EditText editText, TextInputLayout textInputLayout) {
        if (editText.getText().toString().equals("")) {
            textInputLayout.setError(mContext.getString(R.string.validation_empty_field));
            textInputLayout.setErrorEnabled(true);
            return false;
        }
        return true;
    }

    /**
     * A plain alert with a single OK button; the message comes from the server or from a string
     * resource.
     */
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
     * Pairs each EditText with its TextInputLayout. onCreate calls this before any click handler
     * can touch the fields.
     */
    private void initView() {
        mInputLayoutLogin = findViewById(R.id.input_layout_login);
        mEdtLogin = findViewById(R.id.edt_login);

        mInputLayoutPassword = findViewById(R.id.input_layout_password);
        mEdtPassowrd = findViewById(R.id.edt_passowrd);

        mInputLayoutName = findViewById(R.id.input_layout_name);
        mEdtName = findViewById(R.id.edt_name);

        mInputLayoutEmail = findViewById(R.id.input_layout_email);
        mEdtEmail = findViewById(R.id.edt_email);

        mInputLayoutPhone = findViewById(R.id.input_layout_phone);
        mEdtPhone = findViewById(R.id.edt_phone);

        mInputLayoutRegion = findViewById(R.id.input_layout_region);
        mEdtRegion = findViewById(R.id.edt_region);

        mInputLayoutCity = findViewById(R.id.input_layout_city);
        mEdtCity = findViewById(R.id.edt_city);

        mInputLayoutStreet = findViewById(R.id.input_layout_street);
        mEdtStreet = findViewById(R.id.edt_street);

        mInputLayoutShopName = findViewById(R.id.input_layout_shop_name);
        mEdtShopName = findViewById(R.id.edt_shop_name);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    public void clickSelectRegion(View v) {
        // Request code 1 is not checked on return; onActivityResult treats any RESULT_OK result as
        // a region pick.
        startActivityForResult(new Intent(SignUpActivity.this, PickListAcitivty.class), 1);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling the pick leaves the earlier region id and text unchanged.
        if (resultCode != RESULT_OK)    return;

        // The list screen must return both "id" and "title" extras. If "id" is missing, mRegionId
        // becomes null and is appended to the request as the text "null".
        mRegionId = data.getStringExtra("id");
        mEdtRegion.setText(data.getStringExtra("title"));
    }
}
