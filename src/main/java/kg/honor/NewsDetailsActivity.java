/*
 * Shows one news item. MainFragment hands over the item's JSON as the extra "data"; the news push
 * hands over "id", "title" and "load_content", and then the title shows at once while the whole
 * item is loaded from the server.
 */
package kg.honor;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import objects.News;

import org.json.JSONObject;

import utils.MyHTTP;

public class NewsDetailsActivity extends AppCompatActivity {

    private ImageView mImage;
    private TextView mTextTitle;
    private TextView mTextDate;
    private TextView mTextContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_news_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.news);

        mImage = findViewById(R.id.image);
        mTextTitle = findViewById(R.id.txt_title);
        mTextDate = findViewById(R.id.txt_date);
        mTextContent = findViewById(R.id.txt_content);
        // The image view starts hidden and becomes visible only in showNews, when the item has a
        // non-empty image_url_xl, so an item without a picture leaves no empty image area.
        mImage.setVisibility(View.GONE);

        // On the push path the id falls back to 0 when the extra is missing, and the title is
        // shown before the request even starts, so the screen is not blank while it loads.
        if (getIntent().getBooleanExtra("load_content", false)) {
            mTextTitle.setText(Html.fromHtml(getIntent().getStringExtra("title")));
            httpLoadData(getIntent().getIntExtra("id", 0));
        } else {
            showNews(new News(getIntent().getStringExtra("data")));
        }
    }

    /**
     * News leaves data null when the JSON lacks a field, which counts as a data error.
     */
    private void showNews(News news) {
        // Nothing is set on error, so on the push path the title from the extra stays on screen
        // under the error message.
        if (news.data == null) {
            showError(getString(R.string.data_error));
            return;
        }
        mTextTitle.setText(Html.fromHtml(news.title));
        mTextDate.setText(news.date);
        mTextContent.setText(Html.fromHtml(news.desc));
        // An empty URL means no image; otherwise Picasso shows the placeholder until the picture
        // has loaded.
        if (!news.image_url_xl.isEmpty()) {
            mImage.setVisibility(View.VISIBLE);
            Picasso.with(this).load(news.image_url_xl).placeholder(R.drawable.placeholder).into(mImage);
        }
    }

    private void httpLoadData(int id) {
        // Without a stored token the request still goes out, with "-" in its place, and the
        // outcome depends on the server's answer.
        String token = getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("token", "-");
        MyHTTP.get("/news/" + id, token, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // The server's item goes through the same News parsing as the extra from
                // MainFragment, so both must have the same JSON shape.
                showNews(new News(response.toString()));
            }

            // JsonHttpResponseHandler calls this overload when the error body is not JSON and the
            // one below when it is a JSON object; both show the same network error.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                showError(getString(R.string.network_error));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                showError(getString(R.string.network_error));
            }
        });
    }

    /**
     * The title view is part of the layout on both paths, so it can always anchor the Snackbar.
     */
    private void showError(String message) {
        Snackbar.make(mTextTitle, message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen and returns to whatever started it; super still gets the item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
