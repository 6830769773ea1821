/*
 * Shows a chat whose list is always rebuilt from the local DbMessages table; the server is used
 * only to fill that table and to accept new messages. On resume it draws the stored messages at
 * once, then fetches /chat/messages/list, inserts each result through parseData and redraws. Every
 * redraw marks stored messages read, refreshes the activity badge and sends a request to
 * /chat/messages/read. Sending posts the trimmed text, stores the echoed message and redraws. The
 * mItems list is shared by reference with MyAdapter, so each redraw clears and refills it in place
 * before notifying the adapter.
 */
package kg.honor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import db.DbMessages;

import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MyHTTP;

/**
 * Serves as the swipe-refresh listener for its own layout and as MainActivity's new-message
 * listener; a successful swipe fetch and the new-message callback both end in loadMessages.
 */
public class ChatFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        MainActivity.OnNewMessagesListener {

    /**
     * Static, so it is shared by every instance; it is true only between onResume and onPause.
     */
    public static boolean isChatOpen = false;

    private Context mContext;
    private View rootView;
    private ListView mListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mFab;
    private SharedPreferences mPrefs;
    private MyAdapter mAdapter;
    private DbMessages dbMessages;
    private EditText mEditMsg;
    /**
     * Handed to MyAdapter by reference, so loadMessages must mutate this same instance; assigning
     * a new list would leave the adapter showing the old one.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private TextView mTxtLoadingStatus;

    /**
     * Parses the server's created_at text in the device's default time zone into epoch
     * milliseconds, which are passed to DbMessages as a string.
     */
    SimpleDateFormat mDateSrcFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Turns stored epoch milliseconds into display text of day, short month name, hours and
     * minutes; used only in Item's constructor.
     */
    SimpleDateFormat mDateOutputFormat = new SimpleDateFormat("d MMM, HH:mm");


    public static ChatFragment newInstance() {
        return new ChatFragment();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fr_chat, container, false);

        // Must run right after inflation: it binds mFab, mEditMsg and mTxtLoadingStatus, which the
        // click listener below and onResume use.
        initView();

        mListView = (ListView) rootView.findViewById(R.id.listview);
        // In normal transcript mode the list follows new rows only when it is already scrolled to
        // the end; stacking from the bottom anchors a short chat to the bottom edge.
        mListView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
        mListView.setStackFromBottom(true);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent,
                R.color.colorPrimary, R.color.primary_text);
        mSwipeRefreshLayout.setOnRefreshListener(this);


        // Reused for the prefs, the database helper, resource lookups and the re-login dialog.
        mContext = getActivity();
        mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        dbMessages = new DbMessages(mContext);

        // MyAdapter's constructor also writes this fragment's mContext field, because the adapter
        // declares no field of that name.
        mAdapter = new MyAdapter(mItems, mContext);
        mListView.setAdapter(mAdapter);


        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                httpSendMsg();
            }
        });


        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // set chat is opened
        isChatOpen = true;

        // Hidden again only in httpLoadData's onFinish, so it stays visible until the server round
        // trip ends, even though stored messages are drawn immediately.
        mTxtLoadingStatus.setVisibility(View.VISIBLE);
        // Local messages are drawn before the network call so the screen is filled while the fetch
        // is in flight.
        loadMessages(false);
        httpLoadData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // set chat is closed
        isChatOpen = false;
    }

    @Override
    public void onNewMessages() {
        // Unlike the other reloads, this one asks for a scroll to the last row.
        loadMessages(true);
    }

    @Override
    public void onRefresh() {
        // Refetches the whole list; the spinner is stopped by parseData on success and by onFinish
        // for every outcome.
        httpLoadData();
    }



    /**
     * Empty or whitespace-only input returns without a request. Otherwise the trimmed text is sent
     * as a query parameter of a POST, the button stays disabled until the request finishes, and
     * the echoed message is stored and redrawn. For example "  hi " is sent as message=hi.
     */
    public void httpSendMsg() {
        final String msg = mEditMsg.getText().toString().trim();
        if( msg.isEmpty() ) {
            return;
        }

        // The field is cleared before the request; a failed send puts the text back.
        mEditMsg.setText("");

        // URLEncoder.encode turns spaces into '+' and escapes '&' and '=', so "a & b" arrives as
        // the single value a+%26+b instead of splitting the query.
        String params = "/chat/messages/store?message=" + URLEncoder.encode(msg);

        MyHTTP.post(params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // onStart and onFinish bracket the request, so the disabled button cannot start a
                // second send while one is pending.
                setFabEnabled(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    // A missing or null id marks the reply as an error whose "message" field holds
                    // the text to show.
                    if( !response.isNull("id") ) {
                        String direction = "in";
                        // A message counts as outgoing when its author id equals the customer id:
                        // authorable_id 7 with customer_id 7 gives "out", while authorable_id 2
                        // with customer_id 7 stays "in".
                        if( response.getInt("authorable_id") == response.getInt("customer_id") ) {
                            direction = "out";
                        }

                        String date = "";
                        // If parsing fails, the raw created_at text stays in date instead of epoch
                        // milliseconds.
                        try {
                            date = response.getString("created_at");
                            Date d = mDateSrcFormat.parse(date);
                            date = String.valueOf(d.getTime());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Uses the same arguments parseData passes for fetched messages, including
                        // the fixed trailing 1, so sent and fetched messages are stored alike.
                        dbMessages.insert(response.getInt("id"), response.getString("message") ,
                                date , direction, response.getInt("delivered_to_admin"),
                                response.getInt("read_by_admin") , 1 );

                        // Skipped when the fragment is no longer attached, since loadMessages
                        // redraws the list and calls into the activity.
                        if( isAdded() )
                            loadMessages(false);
                    } else {
                        // error
                        showError(response.getString("message"));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // Every field read that can throw comes before the insert, so on this path
                    // nothing is stored and the cleared text is not restored.
                    showError(mContext.getString(R.string.data_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                mEditMsg.setText(msg);
                showError(mContext.getString(R.string.network_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                mEditMsg.setText(msg);
                try {
                    // A failure with no JSON body, such as no connection, has a null errorResponse.
                    showError(errorResponse == null ? mContext.getString(R.string.network_error)
                            : errorResponse.getString("message"));
                } catch (Exception e) {
                    // A body without a "message" key throws here and is only printed, so no
                    // snackbar appears.
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                setFabEnabled(true);
            }
        });
    }

    private void setFabEnabled(boolean enabled) {
        // Callbacks can arrive after the fragment is detached; the button is left alone then.
        if (!isAdded()) return;
        if( enabled ) {
            mFab.setEnabled(true);
            // Besides blocking clicks, the tint switches between the primary color and the divider
            // color to show the pending state.
            mFab.setBackgroundTintList(ColorStateList.valueOf(
                    mContext.getResources().getColor(R.color.colorPrimary)));
        } else {
            mFab.setEnabled(false);
            mFab.setBackgroundTintList(ColorStateList.valueOf(
                    mContext.getResources().getColor(R.color.divider)));
        }
    }



    /**
     * Called only from httpLoadData's success path. Each element of "data" is inserted with its
     * direction and date derived as in httpSendMsg, and the list is redrawn once after the loop
     * rather than once per message. A missing array or a bad element throws to the caller, leaving
     * earlier elements inserted and the list not redrawn.
     */
    private void parseData(JSONObject response) throws JSONException {
        if( mSwipeRefreshLayout.isRefreshing() )
            mSwipeRefreshLayout.setRefreshing(false);

        JSONArray data = response.getJSONArray("data");

        for( int i = 0; i < data.length(); i++ ) {
            JSONObject obj = data.getJSONObject(i);

            String direction = "in";
            if( obj.getInt("authorable_id") == obj.getInt("customer_id") ) {
                direction = "out";
            }

            String date = "";
            try {
                date = obj.getString("created_at");
                Date d = mDateSrcFormat.parse(date);
                date = String.valueOf(d.getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }

            dbMessages.insert(obj.getInt("id"), obj.getString("message") , date , direction,
                    obj.getInt("delivered_to_admin"), obj.getInt("read_by_admin") , 1 );

        }

        loadMessages(false);
    }

    /**
     * Order matters: stored messages are marked read and the badge is recomputed first; then
     * mItems is cleared and refilled from the cursor, the adapter is notified, an optional scroll
     * is queued, and finally httpSetDeliveredStatus runs. Every call sends that request, including
     * calls from onResume and parseData.
     */
    private void loadMessages(boolean scrolldown) {

        dbMessages.setRead();
        // Guarded because callers can run after detachment; the cast requires the host to be
        // MainActivity.
        if( getActivity() != null )
            ((MainActivity)getActivity()).updateBagdeCount();

        mItems.clear();

        Cursor cursor = dbMessages.getMsgs();
        if( cursor.moveToFirst() ) {
            do {
                // Columns are read by position, so getMsgs must return id, message, date as a
                // long, direction, delivered flag and read flag, in this order.
                mItems.add( new Item( cursor.getInt(0), cursor.getString(1), cursor.getLong(2),
                        cursor.getString(3), cursor.getInt(4) , cursor.getInt(5)) );
            } while (cursor.moveToNext());
        }
        cursor.close();

        mAdapter.notifyDataSetChanged();

        if( scrolldown ) {
            // Posted so that it runs after the list has laid out the rows added by
            // notifyDataSetChanged; a direct call could target a position the list does not have
            // yet.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    mListView.smoothScrollToPosition( mItems.size() - 1 );
                }
            });
        }


        httpSetDeliveredStatus();
    }



    /**
     * Sends the stored token, or an empty string if none is stored. Every callback is empty, so
     * success and failure alike leave the screen unchanged.
     */
    private void httpSetDeliveredStatus() {
        String token = mPrefs.getString("token", "");
        MyHTTP.get("/chat/messages/read", token, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {

            }
        });
    }


    /**
     * Fetches the full message list with the stored token, or an empty string if none is saved.
     * Success goes through parseData, failures become a snackbar or the re-login dialog, and
     * onFinish clears both loading indicators.
     */
    private void httpLoadData() {
        String token = mPrefs.getString("token", "");
        MyHTTP.get("/chat/messages/list", token, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                try {
                    parseData(response);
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
                    // The server's "error" code selects the reaction: "auth.fail" forces a new
                    // login, "access.fail" shows the not-confirmed notice, and anything else shows
                    // the server's "message". Any exception, including a null body or a missing
                    // key, is printed and nothing is shown.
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
                // Returns when the fragment is detached, so views of a torn-down screen are not
                // touched.
                if( !isAdded() ) return;
                if( mSwipeRefreshLayout != null )
                    mSwipeRefreshLayout.setRefreshing(false);
                if( mTxtLoadingStatus != null )
                    mTxtLoadingStatus.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Does nothing before the view exists. The retry action always reloads the list, even when the
     * failed call was a send; a failed message goes out again only through another send.
     */
    private void showError(String message) {
        if( rootView == null || mContext == null )
            return;
        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG)
                .setAction(mContext.getString(R.string.retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mTxtLoadingStatus.setVisibility(View.VISIBLE);
                        httpLoadData();
                    }
                })
                .show();
    }

    private void initView() {
        mEditMsg = (EditText) rootView.findViewById(R.id.edit_msg);
        mFab = (FloatingActionButton) rootView.findViewById(R.id.fab);
        mTxtLoadingStatus = (TextView) rootView.findViewById(R.id.txt_loading_status);
    }

    /**
     * Confirming wipes every key in the "prefs" file, the token included, then starts MainActivity
     * in a fresh task with the old one cleared and finishes the current activity.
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


    /**
     * The timestamp is turned into display text once, here, rather than each time getView binds
     * the row.
     */
    public class Item {
        public int id;
        public String message;
        public String date;
        public String direction;
        public int deliveredToAdmin ;
        public int readByAdmin ;

        /**
         * timeStamp is boxed; a null makes setTime throw, and the catch turns that into an empty
         * date instead of aborting the whole reload.
         */
        public Item(int id, String message, Long timeStamp, String direction, int deliveredToAdmin, int readByAdmin) {
            this.id = id;
            this.message = message;
            this.deliveredToAdmin = deliveredToAdmin;
            this.readByAdmin = readByAdmin;
            this.direction = direction;

            try {
                Date d = new Date();
                d.setTime( timeStamp );

                date = mDateOutputFormat.format(d);
            } catch (Exception e) {
                e.printStackTrace();
                date = "";
            }
        }
    }


    /**
     * Rows are for display only: isEnabled returns false for every position, so taps do nothing,
     * and getItemId simply returns the position.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * A single field reused across getView calls; it holds the holder of the row currently
         * being bound.
         */
        private ViewHolder holder;
        private ArrayList<Item> mItems;

        public MyAdapter(ArrayList<Item> items, Context context) {
            mItems = items;
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }


        public class ViewHolder {
            public LinearLayout lytOut;
            public LinearLayout lytIn;
            public TextView txMsgOut;
            public TextView txMsgIn;
            public TextView txDateOut;
            public TextView txDateIn;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views reuse the ViewHolder stored in their tag, so the findViewById lookups run
         * only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_chat, parent, false);

                holder.lytOut = (LinearLayout) convertView.findViewById(R.id.layout_chat_out);
                holder.lytIn = (LinearLayout) convertView.findViewById(R.id.layout_chat_in);
                holder.txMsgOut = (TextView) convertView.findViewById(R.id.text_1);
                holder.txDateOut = (TextView) convertView.findViewById(R.id.text_2);
                holder.txMsgIn = (TextView) convertView.findViewById(R.id.text_3);
                holder.txDateIn = (TextView) convertView.findViewById(R.id.text_4);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Item item = mItems.get(position);

            // Both bubbles' visibility is set on every bind, because a recycled row may last have
            // shown a message of the other direction; any direction other than "out" shows the
            // incoming bubble.
            if( item.direction.equals("out") ) {
                // mine
                holder.lytOut.setVisibility(View.VISIBLE);
                holder.lytIn.setVisibility(View.GONE);
                holder.txMsgOut.setText(item.message);
                holder.txDateOut.setText(item.date);
            } else {
                // others message
                holder.lytOut.setVisibility(View.GONE);
                holder.lytIn.setVisibility(View.VISIBLE);
                holder.txMsgIn.setText(item.message);
                holder.txDateIn.setText(item.date);
            }

            return convertView;
        }

    }


}
