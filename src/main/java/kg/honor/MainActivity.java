/*
 * The launcher. A user with no "token" in the "prefs" file is sent to SignInActivity, which is
 * also how a re-login after "auth.fail" gets there. A signed-in user gets the five tabs, switched
 * by the bottom navigation bar; the chat tab's title carries the number of unread messages, and
 * the local "new_message" broadcast of the push service refreshes it and the fragment shown.
 */
package kg.honor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import db.DbMessages;

import java.util.Locale;

public class MainActivity extends AppCompatActivity implements
        BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * The fragment shown is told of messages that arrived while it is open.
     */
    public interface OnNewMessagesListener {
        void onNewMessages();
    }

    private BottomNavigationView mNavigation;
    private DbMessages dbMessages;

    private BroadcastReceiver mNewMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateBagdeCount();
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof OnNewMessagesListener)
                ((OnNewMessagesListener) fragment).onNewMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE);

        // The saved language is applied the same way SettingsFragment switches it.
        Locale locale = new Locale(prefs.getString("language", "ru"));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        Resources resources = getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
        setTitle(R.string.app_name);

        if (!prefs.contains("token")) {
            startActivity(new Intent(this, SignInActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.ac_main);
        dbMessages = new DbMessages(this);
        mNavigation = findViewById(R.id.navigation);
        mNavigation.setOnNavigationItemSelectedListener(this);

        // After a recreate the fragment manager and the bar bring back the tab that was shown.
        if (savedInstanceState == null) {
            mNavigation.setSelectedItemId("chat".equals(getIntent().getStringExtra("goto"))
                    ? R.id.navigation_chat : R.id.navigation_home);
        }
        updateBagdeCount();

        LocalBroadcastManager.getInstance(this).registerReceiver(mNewMessageReceiver,
                new IntentFilter("new_message"));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNewMessageReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Fragment fragment;
        switch (item.getItemId()) {
            case R.id.navigation_results:
                fragment = MyResultsFragment.newInstance();
                break;
            case R.id.navigation_chat:
                fragment = ChatFragment.newInstance();
                break;
            case R.id.navigation_contacts:
                fragment = ContactsFragment.newInstance();
                break;
            case R.id.navigation_settings:
                fragment = SettingsFragment.newInstance();
                break;
            default:
                fragment = MainFragment.newInstance();
                break;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        return true;
    }

    /**
     * Shows the number of unread chat messages in the chat tab's title, and nothing when there are
     * none.
     */
    public void updateBagdeCount() {
        int count = dbMessages.getUnreadMsgCount();
        MenuItem chat = mNavigation.getMenu().findItem(R.id.navigation_chat);
        chat.setTitle(count > 0 ? getString(R.string.title_chat) + " (" + count + ")"
                : getString(R.string.title_chat));
    }
}
