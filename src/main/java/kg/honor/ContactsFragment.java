/*
 * Shows contact details (phone, email, WhatsApp and Telegram) as four tappable rows. The view
 * first renders the JSON cached under "contacts_info" in the "prefs" file; onResume then fetches
 * /contacts, renders it through the same parseData and overwrites the cache on success. parseData
 * sets each row's visibility and stores each value in a field that the row's click handler reads,
 * and an empty field makes the tap do nothing. Network failures show a snackbar with a retry
 * action, and an "auth.fail" code clears the session and restarts MainActivity.
 */
package kg.honor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

import utils.MyHTTP;

public class ContactsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private Context mContext;
    View rootView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SharedPreferences mPrefs;
    private LinearLayout mLayoutPhone;
    private TextView mTxtPhone;
    private LinearLayout mLayoutEmail;
    private TextView mTxtEmail;
    private LinearLayout mLayoutWhatsapp;
    private TextView mTxtWhatsapp;
    private LinearLayout mLayoutTelegram;
    private TextView mTxtTelegram;
    /**
     * Start empty, so a tap before any data has arrived is ignored by the click handlers.
     */
    private String mPhone = "";
    private String mEmail = "";
    private String mWhatsapp = "";
    private String mTelegram = "";


    public static ContactsFragment newInstance() {
        return new ContactsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fr_contacts, container, false);

        // Must run before the listeners below, which are attached to the row layouts it binds.
        initView(rootView);

        mContext = getActivity();
        mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                R.color.colorPrimary, R.color.primary_text);
        mSwipeRefreshLayout.setOnRefreshListener(this);


        mLayoutPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mPhone.isEmpty() ) return;

                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so no call permission is needed.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", mPhone, null));
                startActivity(callIntent);
            }
        });

        mLayoutEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mEmail.isEmpty() ) return;

                // ACTION_SENDTO with a mailto URI limits the chooser to mail apps; the fixed
                // subject is prefilled.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + mEmail));
                intent.putExtra(Intent.EXTRA_SUBJECT, "Письмо с приложения");
                startActivity(Intent.createChooser(intent, getString(R.string.choose)));
            }
        });

        mLayoutWhatsapp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mWhatsapp.isEmpty() ) return;

                //https://api.whatsapp.com/send?phone=NUMBER

                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://api.whatsapp.com/send?phone=" + mWhatsapp));
                // The stored value becomes the phone parameter of WhatsApp's send link, which the
                // system opens in a matching app or a browser.
                startActivity(intent);
            }
        });

        mLayoutTelegram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( mTelegram.isEmpty() ) return;

                // The stored value is used as the username in Telegram's resolve deep link;
                // startActivity throws if no installed app handles that scheme.
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("tg://resolve?domain=" + mTelegram));
                startActivity(intent);
            }
        });

        // Cached contacts are rendered before the view is returned, so the rows are filled even
        // without a network; onResume refreshes them afterwards.
        loadData();

        return rootView;
    }

    /**
     * This reads the "contacts_info" cache that httpLoadData writes. A missing key parses as "{}",
     * which hides all four rows.
     */
    private void loadData() {
        // A corrupt cache string throws JSONException, which is printed and leaves the rows as
        // inflated.
        try {
            parseData( new JSONObject(mPrefs.getString("contacts_info", "{}")) );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        httpLoadData();
    }


    private void httpLoadData() {
        // Sends "-" as the token when none is stored.
        String token = mPrefs.getString("token", "-");
        MyHTTP.get("/contacts", token, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                mSwipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    parseData(response);
                    // The cache is written only after parseData returns without throwing, so a
                    // response that fails to parse never replaces the cached copy.
                    mPrefs.edit().putString("contacts_info", response.toString()).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(mContext.getString(R.string.data_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showError(mContext.getString(R.string.network_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // "auth.fail" leads to the re-login dialog, "access.fail" shows the
                    // not-confirmed notice, and any other code shows the server's "message". Any
                    // exception, including a null body, is printed and nothing is shown.
                    String errorCode = errorResponse.getString("error");
                    switch ( errorCode ) {
                        case "auth.fail":
                            alertReLogin();
                            break;
                        case "access.fail":
                            showError(getString(R.string.you_are_not_confirmed_user));
                            break;
                        default:
                            showError(errorResponse.getString("message"));
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                // Stops the spinner started in onStart for every outcome, failures included.
                if( mSwipeRefreshLayout != null )
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * All four keys are handled alike: a missing or JSON null value hides its row; otherwise the
     * row is shown and the value is both displayed and kept for the click handler. For example
     * {"phone":"123"} shows only the phone row. A hidden row keeps its previous field value, but a
     * gone row cannot be tapped.
     */
    private void parseData(JSONObject response) throws JSONException {
        if( response.isNull("phone") ) {
            mLayoutPhone.setVisibility(View.GONE);
        } else {
            mLayoutPhone.setVisibility(View.VISIBLE);
            mPhone = response.getString("phone");
            mTxtPhone.setText(mPhone);
        }

        if( response.isNull("email") ) {
            mLayoutEmail.setVisibility(View.GONE);
        } else {
            mLayoutEmail.setVisibility(View.VISIBLE);
            mEmail = response.getString("email");
            mTxtEmail.setText(mEmail);
        }

        if( response.isNull("whatsapp") ) {
            mLayoutWhatsapp.setVisibility(View.GONE);
        } else {
            mLayoutWhatsapp.setVisibility(View.VISIBLE);
            mWhatsapp = response.getString("whatsapp");
            mTxtWhatsapp.setText(mWhatsapp);
        }

        if( response.isNull("telegram") ) {
            mLayoutTelegram.setVisibility(View.GONE);
        } else {
            mLayoutTelegram.setVisibility(View.VISIBLE);
            mTelegram = response.getString("telegram");
            mTxtTelegram.setText(mTelegram);
        }

    }

    /**
     * Does nothing before the view exists; the retry action refetches /contacts.
     */
    private void showError(String message) {
        if( rootView == null || mContext == null )
            return;
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
                .setAction(mContext.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        httpLoadData();
                    }
                })
                .show();
    }


    private void initView(View view) {
        mLayoutPhone = (LinearLayout) view.findViewById(R.id.layout_phone);
        mTxtPhone = (TextView) view.findViewById(R.id.txt_phone);
        mLayoutEmail = (LinearLayout) view.findViewById(R.id.layout_email);
        mTxtEmail = (TextView) view.findViewById(R.id.txt_email);
        mLayoutWhatsapp = (LinearLayout) view.findViewById(R.id.layout_whatsapp);
        mTxtWhatsapp = (TextView) view.findViewById(R.id.txt_whatsapp);
        mLayoutTelegram = (LinearLayout) view.findViewById(R.id.layout_telegram);
        mTxtTelegram = (TextView) view.findViewById(R.id.txt_telegram);
    }


    /**
     * The spinner for this gesture is managed by httpLoadData's onStart and onFinish.
     */
    @Override
    public void onRefresh() {
        httpLoadData();
    }


    /**
     * Confirming clears every stored preference, including the token and the cached contacts, then
     * starts MainActivity in a new task and finishes the current activity.
     */
    private void alertReLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.re_login_to_work);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                mPrefs.edit().clear().apply();
                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                if( getActivity() != null )
                    getActivity().finish();
            }
        });
        builder.create().show();
    }

}
