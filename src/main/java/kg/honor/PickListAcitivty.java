/*
 * Lists the regions from the server for SignUpActivity. A tap returns RESULT_OK with the string
 * extras "id" and "title"; Up or Back return nothing.
 */
package kg.honor;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import utils.MyHTTP;

public class PickListAcitivty extends AppCompatActivity {

    private ListView mListView;
    /**
     * These two lists run in parallel: index i in both comes from the same region object, and
     * because the adapter is built on mTitles, a list position is also an index into mIds.
     */
    private ArrayList<String> mIds = new ArrayList<>();
    private ArrayList<String> mTitles = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_pick_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.region);

        mListView = findViewById(R.id.listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // Both values are read with getString, so a numeric id from the server is still
                // returned as a string extra.
                data.putExtra("id", mIds.get(position));
                data.putExtra("title", mTitles.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // This call passes no token, so the list can load before the user has one.
        MyHTTP.get("/regions", new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    JSONArray regions = new JSONArray(responseString);
                    // If an object lacks "id" or "title", the JSONException stops the loop, and
                    // the rows already added stay in the lists.
                    for (int i = 0; i < regions.length(); i++) {
                        mIds.add(regions.getJSONObject(i).getString("id"));
                        mTitles.add(regions.getJSONObject(i).getString("title"));
                    }
                    // The adapter is set only after every region has parsed, so a data error
                    // leaves the list empty and shows only the Snackbar.
                    mListView.setAdapter(new ArrayAdapter<>(PickListAcitivty.this,
                            android.R.layout.simple_list_item_1, mTitles));
                } catch (JSONException e) {
                    e.printStackTrace();
                    showError(getString(R.string.data_error));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // This is the only failure callback of TextHttpResponseHandler, so any failed
                // request ends here with the network error text.
                showError(getString(R.string.network_error));
            }
        });
    }

    /**
     * The list view is in the layout from onCreate on, so it can anchor the Snackbar even before
     * any data arrives.
     */
    private void showError(String message) {
        Snackbar.make(mListView, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes without calling setResult, so SignUpActivity sees no region chosen, the same
        // as after Back.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
