/*
 * Shows the user's bonus and sales totals above a list of the latest news, and opens a detail
 * screen when a news row is tapped. On each resume or pull-to-refresh it sends two independent
 * requests with the stored token. The stats request goes through updateStats, which draws the
 * totals into the list header and caches them in preferences. The news request goes through
 * parseData, which refills mItems, the same list the adapter reads, and either request's onFinish
 * stops the refresh spinner. Server errors show a snackbar whose retry reloads news only, and an
 * auth failure goes through alertReLogin, which clears preferences and restarts MainActivity.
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
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.ArrayList;

import objects.News;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MyHTTP;

public class MainFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener {

    private View rootView;
    private Context mContext;
    private SharedPreferences mPrefs;
    private ListView mListView;
    private MyAdapter mAdapter;
    /**
     * mAdapter holds this same ArrayList, and parseData changes it in place without ever
     * reassigning it, so the adapter always reads the current items.
     */
    private ArrayList<News> mItems = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * These three header views are filled by updateStats and exist only after onCreateView has
     * inflated view_stats.
     */
    private TextView mTextStatTotalBonuses;
    private TextView mTextStatUnpaidBonuses;
    private TextView mTextStatTotalSales;

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        rootView = inflater.inflate(R.layout.fr_main, container, false);

        mListView = rootView.findViewById(R.id.listview);

        setHasOptionsMenu(true);

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.colorPrimary, R.color.primary_text);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // mContext comes from the host activity and is set only once the view is created, which is
        // why showError checks it for null.
        mContext = getActivity();
        mPrefs = mContext.getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // Добавляем заголовок к ListView
        LinearLayout layoutStats = (LinearLayout) getLayoutInflater().inflate(R.layout.view_stats, null, false);
        // Passing false for isSelectable keeps the header from taking clicks, but it still
        // occupies list position 0 and shifts every news row down by one.
        mListView.addHeaderView(layoutStats, null, false);

        mTextStatTotalBonuses = layoutStats.findViewById(R.id.txt_total_bonuses);
        mTextStatUnpaidBonuses = layoutStats.findViewById(R.id.txt_unpaid_bonuses);
        mTextStatTotalSales = layoutStats.findViewById(R.id.txt_total_sales);

        mAdapter = new MyAdapter(mItems, mContext);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: tapping the first news row gives position 1, which maps to mItems index
                // 0; the header never reaches this handler because it is not selectable.
                News item = mItems.get(position - 1);  // (-1 for header)
                Intent intent = new Intent(mContext, NewsDetailsActivity.class);
                // Only the item's data field is passed to NewsDetailsActivity, under the extra key
                // "data".
                intent.putExtra("data", item.data);
                startActivity(intent);
            }
        });

        try {
            // Stats cached by the last successful load are drawn at once; on first run the default
            // "{}" has no bonusesTotal, so updateStats fails inside its own catch and the header
            // keeps its inflated texts.
            JSONObject stats = new JSONObject( mPrefs.getString("user_stats", "{}") );
            updateStats(stats);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The spinner starts here and is stopped by parseData or by either request's onFinish.
        mSwipeRefreshLayout.setRefreshing(true);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both requests run on every resume, including the first one after onCreateView, so the
        // screen reloads each time it comes back to the foreground.
        httpLoadStats();
        httpLoadData();
    }

    private void httpLoadStats() {
        // When no token is stored, the request still goes out with the placeholder "-".
        final String token = mPrefs.getString("token", "-");

        MyHTTP.get("/customer/stats", token, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A response whose bonusesTotal is missing or JSON null is ignored, so the cached
                // stats stay on screen and in preferences.
                if (! response.isNull("bonusesTotal") ) {
                    updateStats(response);
                }
            }

            @Override
            public void onFinish() {
                // Whichever of the two requests finishes first clears the spinner, even while the
                // other is still running.
                if (mSwipeRefreshLayout != null)
                    mSwipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Sets the three totals in order and caches the object last, so a missing key throws before
     * the cache write; for example, an object with no salesTotal updates two texts and leaves
     * user_stats unchanged.
     */
    private void updateStats(JSONObject data) {
        try {
            mTextStatTotalBonuses.setText( getString(R.string.show_cost, data.getString("bonusesTotal")) );
            mTextStatUnpaidBonuses.setText( getString(R.string.show_cost, data.getString("unpaidTotal")) );
            mTextStatTotalSales.setText( getString(R.string.show_count, data.getString("salesTotal")) );
            mPrefs.edit().putString("user_stats", data.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRefresh() {
        httpLoadStats();
        httpLoadData();
        // The swipe gesture calls this method; turning the indicator on after starting both
        // requests keeps it visible until one of them finishes.
        mSwipeRefreshLayout.setRefreshing(true);
    }

    /**
     * This replaces the whole list with the response rather than appending, so an empty array
     * empties the list. A malformed element throws part-way, after clear(), which leaves only the
     * items added so far; the caller's catch shows them.
     */
    private void parseData(JSONArray response) throws JSONException {
        // The spinner stops as soon as news arrive, even if the stats request is still pending.
        if (mSwipeRefreshLayout.isRefreshing())
            mSwipeRefreshLayout.setRefreshing(false);

        mItems.clear();

        for (int i = 0; i < response.length(); i ++) {
            JSONObject item = response.getJSONObject(i);
            // Each array element is handed to News as its JSON text.
            mItems.add(new News(item.toString()));
        }

        // The adapter reads mItems directly, so this notify is what makes the ListView redraw the
        // new contents.
        mAdapter.notifyDataSetChanged();
    }

    private void httpLoadData() {
        final String token = mPrefs.getString("token", "-");

        // Only a JSON array body reaches the onSuccess overload below; other JSON shapes go to
        // handler variants that are not overridden here.
        MyHTTP.get("/news/latest", token, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                try {
                    parseData(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The list shows the items that parseData added before it stopped.
                    mAdapter.notifyDataSetChanged();
                    showError(mContext.getString(R.string.data_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                try {
                    // With no JSON error body, errorResponse is null, and the
                    // NullPointerException lands in the catch below.
                    String errorCode = errorResponse.getString("error");
                    // Example: {"error":"auth.fail"} opens the re-login dialog, "access.fail"
                    // shows the not-confirmed text, and any other code shows the server's message
                    // field; if that field is missing, the exception is only logged and nothing
                    // appears.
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
                // This variant runs when the error body is text rather than JSON, and it shows the
                // generic network message.
                showError(mContext.getString(R.string.network_error));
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
        // Returns without showing anything when there is no view or context to attach a snackbar
        // to.
        if (rootView == null || mContext == null)
            return;

        Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).setAction(mContext.getString(R.string.retry),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Retry reloads news only; the stats wait for the next resume or refresh.
                        httpLoadData();
                    }}).show();
    }

    // Очистить prefs и отправиться на MainActivity
    private void alertReLogin() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.attention);
        builder.setMessage(R.string.re_login_to_work);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // clear() removes every key in "prefs", including token and user_stats, so later
                // requests fall back to the "-" token.
                mPrefs.edit().clear().apply();

                // Удаляем наш FCM-token
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            // deleteInstanceId blocks on network I/O, so it runs on its own thread
                            // and the click handler does not wait for it.
                            FirebaseInstanceId.getInstance().deleteInstanceId();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }).start();

                Intent intent = new Intent(mContext, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK removes every activity in the current task, so
                // Back cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);

                // getActivity returns null if the fragment has detached by the time the button is
                // pressed.
                if (getActivity() != null)
                    getActivity().finish();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Binds mItems to item_news rows; holder is a field, but getView reassigns it on every call,
     * so it only carries views within one call.
     */
    public class MyAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<News> mItems;
        private LayoutInflater mInflater;

        public class ViewHolder {
            private ImageView mImage;
            private TextView mTextTitle;
            private TextView mTextDate;
        }
        private ViewHolder holder;

        public MyAdapter(ArrayList<News> items, Context context) {
            mItems = items;
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated and its views are looked up once; when the row is reused, they
            // are read back from its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.item_news, parent, false);

                holder.mTextTitle = convertView.findViewById(R.id.txt_title);
                holder.mTextDate = convertView.findViewById(R.id.txt_date);
                holder.mImage = convertView.findViewById(R.id.image);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            News news = mItems.get(position);

            // Titles may contain HTML markup, which fromHtml turns into styled text.
            holder.mTextTitle.setText(Html.fromHtml(news.title));
            holder.mTextDate.setText(news.date);

            // Visibility is set on both branches because rows are recycled: a row that showed an
            // image must hide it when reused for an item with an empty image_url.
            if (!news.image_url.isEmpty()) {
                holder.mImage.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(news.image_url).placeholder(R.drawable.placeholder).into(holder.mImage);
            } else {
                holder.mImage.setVisibility(View.GONE);
            }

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
