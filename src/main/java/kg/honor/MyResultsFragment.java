/*
 * Lists the user's sales with date, model name, IMEI, bonus, approval status and an optional
 * comment, or shows an empty-state layout when there are none. On each resume or pull-to-refresh,
 * httpLoadData requests /sales/list with the stored token. parseData then rebuilds mItems in
 * place, turning each JSON element into an Item, and the adapter renders those rows with colors
 * that depend on status. Server error codes lead either to a snackbar or to alertReLogin, which
 * clears preferences and restarts MainActivity. Rows are display-only and cannot be tapped.
 */
package kg.honor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import includes.Helper;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MyHTTP;

public class MyResultsFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private Context mContext;
    private SharedPreferences mPrefs;
    private ListView mListView;
    private MyAdapter mAdapter;
    /**
     * mAdapter holds this same ArrayList, and parseData changes it in place so the adapter sees
     * every update.
     */
    private ArrayList<Item> mItems = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * This layout replaces the list whenever a load returns no sales.
     */
    private LinearLayout mLayoutEmpty;

    public static MyResultsFragment newInstance() {
        return new MyResultsFragment();
    }

    public MyResultsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fr_my_results, container, false);

        mListView = rootView.findViewById(R.id.listview);
        mLayoutEmpty = rootView.findViewById(R.id.layout_empty);

        setHasOptionsMenu(true);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mContext = getActivity();
        mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        mAdapter = new MyAdapter(mItems, mContext);
        mListView.setAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler's onStart turns the spinner on for this load, not this method.
        httpLoadData();
    }

    @Override
    public void onRefresh() {
        // The swipe gesture already shows the spinner; onStart sets it again and onFinish clears
        // it.
        httpLoadData();
    }

    /**
     * Holds one display row. It is an inner class because its constructor reads strings and colors
     * through the enclosing fragment, which must therefore be attached.
     */
    public class Item {
        public String date;
        public String name;
        public String imei;
        public String bonus;
        public String status;
        public String comment;
        private int statusColor;

        public Item(long createdAtSeconds, String name, String imei, String bonus, String status, String comment) {
            Calendar calendar = Calendar.getInstance();
            // created_at_seconds is in seconds while Calendar takes milliseconds, so for example
            // 90 becomes 90000.
            calendar.setTimeInMillis(createdAtSeconds * 1000);
            this.date = Helper.parseDate(calendar.getTime());
            this.name = name;
            this.imei = imei;
            this.bonus = bonus;

            // A JSON null read through getString arrives as the text "null", so it is treated like
            // an empty comment and the row hides its comment view.
            if (comment.isEmpty() || comment.equals("null"))
                this.comment = "";
            else
                this.comment = comment;

            // Only the exact value "rejected" gives the red rejected label; any other status,
            // unknown ones included, is labelled approved in green, and either label is wrapped in
            // parentheses.
            if (status.equals("rejected")) {
                this.status = "(" + getString(R.string.rejected) + ")";
                this.statusColor = getResources().getColor(R.color.red);
            } else {
                this.status = "(" + getString(R.string.approved) + ")";
                this.statusColor = getResources().getColor(R.color.green);
            }
        }
    }

    private void parseData(JSONArray response) throws JSONException {
        // A response that arrives after the fragment has detached is dropped, because Item needs
        // getString and getResources, which require an attached fragment.
        if (!isAdded()) {
            return;
        }

        // Stops a spinner left on by the swipe gesture; onFinish clears it as well.
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);

        mItems.clear();

        for (int i = 0; i < response.length(); i ++) {
            JSONObject item = response.getJSONObject(i);

            // Every element must have product.model_item.name, product.imei, created_at_seconds,
            // bonus, status and comment. Any missing key aborts the parse, and the list then holds
            // only the rows before it, which the caller's catch shows.
            JSONObject modelItem = item.getJSONObject("product").getJSONObject("model_item");
            mItems.add( new Item(
                    item.getLong("created_at_seconds"),
                    modelItem.getString("name"),
                    item.getJSONObject("product").getString("imei"),
                    item.getString("bonus"),
                    item.getString("status"),
                    item.getString("comment")
            ) );
        }

        mAdapter.notifyDataSetChanged();
        // After a reload the list goes back to the first row instead of keeping the old scroll
        // offset.
        mListView.smoothScrollToPosition(0);

        // Zero items hides the list and shows the empty layout; with items, the list is switched
        // back only if an earlier empty load had hidden it.
        if (mItems.size() == 0) {
            mLayoutEmpty.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        } else {
            if (mListView.getVisibility() == View.GONE) {
                mLayoutEmpty.setVisibility(View.GONE);
                mListView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void httpLoadData() {
        final String token = mPrefs.getString("token", "-");

        // Only a JSON array body reaches the onSuccess overload below.
        MyHTTP.get("/sales/list", token, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                mSwipeRefreshLayout.setRefreshing(true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    parseData(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The list shows the rows that parseData added before it stopped.
                    mAdapter.notifyDataSetChanged();
                    showError(mContext.getString(R.string.data_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // If errorResponse is null or has no "error" key, the exception is caught and
                    // only logged, so no message appears; "auth.fail" opens the re-login dialog.
                    String errorCode = errorResponse.getString("error");
                    switch (errorCode) {
                        case "access.fail":
                            showError(getString(R.string.you_are_not_confirmed_user));
                            break;
                        case "auth.fail":
                            alertReLogin();
                            break;
                        default: {
                            showError(errorResponse.getString("message"));
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            }

            @Override
            public void onFinish() {
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    // Показать snackbar с текстом message
    private void showError(String message) {
        if (rootView == null || mContext == null)
            return;

        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).setAction(mContext.getString(R.string.retry),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry repeats the same request, and its onStart turns the spinner back
                        // on.
                        httpLoadData();
                    }}).show();
    }

    // Отправит пользователя на MainActivity
    private void alertReLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.re_login_to_work);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Clears every stored preference, token included, before moving to MainActivity.
                mPrefs.edit().clear().apply();

                Intent intent = new Intent(mContext, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                if (getActivity() != null)
                    getActivity().finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Renders Item rows into item_my_results; getView reassigns holder on every call.
     */
    public class MyAdapter extends BaseAdapter {

        private ArrayList<Item> mItems;
        private LayoutInflater mInflater;

        public class ViewHolder {
            private TextView mTextStatus;
            private TextView mTextTitle;
            private TextView mTextDate;
            private TextView mTextImei;
            private TextView mTextComment;
            private TextView mTextBonus;
        }
        private ViewHolder holder;

        public MyAdapter(ArrayList<Item> items, Context context) {
            mItems = items;
            // The adapter declares no context field, so this assigns the fragment's own mContext.
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Every row reports itself as disabled, so the ListView ignores taps and draws no
         * selection on any row.
         */
        public boolean isEnabled(int position) {
            return false;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_my_results, parent, false);

                // Views are looked up by the generic ids txt_1 to txt_6, and these assignments
                // alone decide which id feeds which field.
                holder.mTextDate = convertView.findViewById(R.id.txt_1);
                holder.mTextStatus = convertView.findViewById(R.id.txt_2);
                holder.mTextTitle = convertView.findViewById(R.id.txt_3);
                holder.mTextImei = convertView.findViewById(R.id.txt_4);
                holder.mTextComment = convertView.findViewById(R.id.txt_5);
                holder.mTextBonus = convertView.findViewById(R.id.txt_6);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Item item = mItems.get(position);

            holder.mTextDate.setText(item.date);
            holder.mTextStatus.setText(item.status);
            holder.mTextTitle.setText(item.name);
            holder.mTextImei.setText(item.imei);
            // The bonus is formatted with show_cost, the same string MainFragment uses for bonus
            // totals.
            holder.mTextBonus.setText( getString(R.string.show_cost, item.bonus) );

            // Recycled rows need the visibility set in both branches, or a row with a comment
            // could stay hidden after reuse.
            if (item.comment.isEmpty()) {
                holder.mTextComment.setVisibility(View.GONE);
            } else {
                holder.mTextComment.setText( item.comment );
                holder.mTextComment.setVisibility(View.VISIBLE);
            }

            // Status and bonus share the color chosen in Item: red for rejected, green otherwise.
            holder.mTextStatus.setTextColor(item.statusColor);
            holder.mTextBonus.setTextColor(item.statusColor);

            return convertView;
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
            // Ids are just positions, so they change whenever the list is reloaded.
            return position;
        }
    }
}
