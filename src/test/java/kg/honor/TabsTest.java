/*
 * Exercises MainActivity's tabs (home news and stats, sales results, contacts, settings, chat)
 * against the backend stub, each test signing in with a token from the test data and switching
 * tabs with openTab. Some tests change the served data before signing in to provoke broken or null
 * content; others block or stop the server to check late answers and offline behaviour. Assertions
 * read views, adapters, preferences and the intents that Robolectric records instead of starting
 * them.
 */
package kg.honor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;

public class TabsTest extends AppTestBase {

    @Test
    public void homeShowsStatsAndNewsNewestFirstAndRefreshesOnPull() throws Exception {
        MainActivity main = signedIn("token-seller");
        ListView news = main.findViewById(R.id.listview);
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
        await(() -> news.getAdapter().getCount() == 3 && text(main, R.id.txt_total_bonuses).equals("1200 сом"));
        // The stats answer is cached in preferences as JSON under user_stats, including fields
        // such as unpaidTotal that the screen does not show.
        assertTrue(prefs().getString("user_stats", "").contains("\"unpaidTotal\":700"));
        // Adapter position 1 holds the newest news item, which has a picture, while the row at
        // position 2 hides its image view.
        View first = news.getAdapter().getView(1, null, news);
        assertEquals("Новая модель в продаже", ((TextView) first.findViewById(R.id.txt_title)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.image).getVisibility());
        assertEquals(View.GONE, news.getAdapter().getView(2, null, news).findViewById(R.id.image).getVisibility());

        MainFragment home = (MainFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);
        // Calling onRefresh directly stands in for the pull gesture; refreshing is on at once and
        // must turn off when the reload ends.
        home.onRefresh();
        assertTrue(swipe.isRefreshing());
        await(() -> !swipe.isRefreshing());
    }

    @Test
    public void tappedNewsItemOpensItsDetailsWithTextAndPicture() throws Exception {
        MainActivity main = signedIn("token-seller");
        ListView news = main.findViewById(R.id.listview);
        await(() -> news.getAdapter().getCount() == 3);
        news.performItemClick(null, 1, 1);

        Intent details = shadowOf(main).getNextStartedActivity();
        // The tapped item travels to the details screen as JSON in the "data" extra; position 1
        // maps to the item with id 2.
        assertEquals(2, new JSONObject(details.getStringExtra("data")).getInt("id"));
        Activity activity = AppLauncher.launch(details);
        assertEquals("Новая модель в продаже", text(activity, R.id.txt_title));
        assertEquals("С этой недели бонус за новую модель удвоен.", text(activity, R.id.txt_content).trim());
        assertFalse(text(activity, R.id.txt_date).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void resultsListSalesWithStatusColoursOrAnEmptyLayout() throws Exception {
        MainActivity main = signedIn("token-seller");
        MyResultsFragment results = openTab(main, R.id.navigation_results);
        ListView sales = results.getView().findViewById(R.id.listview);
        await(() -> sales.getAdapter().getCount() == 3);
        // Rows come in the order the server sends them: row 0 is a rejected sale with its status
        // in red and its reason in txt_5, and row 1 is approved, with its bonus in green and txt_5
        // hidden.
        View rejected = sales.getAdapter().getView(0, null, sales);
        TextView status = rejected.findViewById(R.id.txt_2);
        assertEquals("(отклонено)", status.getText().toString());
        assertEquals(main.getResources().getColor(R.color.red), status.getCurrentTextColor());
        assertEquals("IMEI уже зарегистрирован", ((TextView) rejected.findViewById(R.id.txt_5)).getText().toString());
        View approved = sales.getAdapter().getView(1, null, sales);
        assertEquals(main.getResources().getColor(R.color.green), ((TextView) approved.findViewById(R.id.txt_6)).getCurrentTextColor());
        assertEquals("700 сом", ((TextView) approved.findViewById(R.id.txt_6)).getText().toString());
        assertEquals(View.GONE, approved.findViewById(R.id.txt_5).getVisibility());
        assertEquals(View.GONE, results.getView().findViewById(R.id.layout_empty).getVisibility());

        // A second sign-in with another token checks the empty branch: layout_empty shows and the
        // list hides.
        MainActivity fresh = signedIn("token-fresh");
        MyResultsFragment none = openTab(fresh, R.id.navigation_results);
        View empty = none.getView().findViewById(R.id.layout_empty);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.getView().findViewById(R.id.listview).getVisibility());
    }

    @Test
    public void newsAndSalesThatBreakOffPartWayShowADataErrorAndTheRowsBeforeIt() throws Exception {
        JSONObject data = defaultData();
        // One news entry is not an object and the first user's first sale loses its bonus, so both
        // lists break off while being read.
        data.getJSONArray("news").put("not a news item");
        data.getJSONArray("users").getJSONObject(0).getJSONArray("sales").getJSONObject(0).remove("bonus");
        serve(data);

        MainActivity main = signedIn("token-seller");
        // The failure shows as a snackbar, yet the rows read before it stay: news keeps three rows
        // and sales end with two.
        await(() -> "Ошибка данных".equals(snackbar(main)));
        ListView news = main.findViewById(R.id.listview);
        assertEquals(3, news.getCount());

        MyResultsFragment results = openTab(main, R.id.navigation_results);
        ListView sales = results.getView().findViewById(R.id.listview);
        await(() -> "Ошибка данных".equals(snackbar(main)) && sales.getAdapter().getCount() == 2);
        assertEquals(2, sales.getCount());
    }

    @Test
    public void contactsShowTheServersChannelsAndOpenThem() throws Exception {
        MainActivity main = signedIn("token-seller");
        openTab(main, R.id.navigation_contacts);
        await(() -> text(main, R.id.txt_phone).equals("+996312000000"));

        main.findViewById(R.id.layout_phone).performClick();
        // The phone row opens the dialer with the number as the data's scheme-specific part.
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+996312000000", dial.getData().getSchemeSpecificPart());
        main.findViewById(R.id.layout_email).performClick();
        // Email goes through a chooser, so the mailto intent is found wrapped in the recorded
        // intent's EXTRA_INTENT.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@backend.example", mail.getData().toString());
        main.findViewById(R.id.layout_whatsapp).performClick();
        assertEquals("https://api.whatsapp.com/send?phone=996700000000",
                shadowOf(main).getNextStartedActivity().getData().toString());
        main.findViewById(R.id.layout_telegram).performClick();
        assertEquals("tg://resolve?domain=sales_support", shadowOf(main).getNextStartedActivity().getData().toString());
    }

    @Test
    public void contactsWithNullValuesHideTheirRows() throws Exception {
        JSONObject data = defaultData();
        // The values are set to JSONObject.NULL rather than removed, so the app must treat an
        // explicit null as absent and hide those rows while the others stay.
        data.getJSONObject("contacts").put("email", JSONObject.NULL).put("telegram", JSONObject.NULL);
        serve(data);

        MainActivity main = signedIn("token-seller");
        openTab(main, R.id.navigation_contacts);
        await(() -> text(main, R.id.txt_phone).equals("+996312000000"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_whatsapp).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_email).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_telegram).getVisibility());
    }

    @Test
    public void settingsChangeTheLanguageAfterConfirmation() throws Exception {
        MainActivity main = signedIn("token-seller");
        openTab(main, R.id.navigation_settings);
        assertTrue(((RadioButton) main.findViewById(R.id.radio_1)).isChecked());

        // Picking the second language first asks for confirmation, because the app restarts to
        // apply it.
        main.findViewById(R.id.layout_2).performClick();
        assertEquals("Приложение перезапустится, чтобы сменить язык", dialogMessage());
        clickOk();

        assertEquals("en", prefs().getString("language", ""));
        assertTrue(main.isDestroyed());
        // The restarted MainActivity is found as the resumed activity through the lifecycle
        // monitor; it must reopen on settings, with the second radio checked and English menu
        // titles.
        MainActivity restarted = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance()
                .getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertTrue(restarted.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        assertTrue(((RadioButton) restarted.findViewById(R.id.radio_2)).isChecked());
        assertEquals("Home", ((BottomNavigationView) restarted.findViewById(R.id.navigation)).getMenu()
                .findItem(R.id.navigation_home).getTitle().toString());
    }

    @Test
    public void authFailAsksToSignInAgainAndLeadsToSignIn() throws Exception {
        // user_stats is seeded so the test can see that signing out clears the cached stats as
        // well as the token.
        prefs().edit().putString("user_stats", "{}").apply();
        // No user has this token, so the server answers authorized calls with 401.
        MainActivity main = signedIn("expired-token");
        await(() -> "Войдите снова, чтобы продолжить работу".equals(dialogMessage()));
        clickOk();

        assertFalse(prefs().contains("token"));
        assertFalse(prefs().contains("user_stats"));
        assertTrue(main.isFinishing());
        assertTrue(AppLauncher.launch(shadowOf(main).getNextStartedActivity()) instanceof SignInActivity);
    }

    @Test
    public void unconfirmedUserIsToldSo() throws Exception {
        // This user is not confirmed, so the server answers 403 and the app shows the message in a
        // snackbar.
        MainActivity main = signedIn("token-newbie");
        await(() -> "Ваша учётная запись ещё не подтверждена".equals(snackbar(main)));
    }

    @Test
    public void anAnswerThatComesAfterItsTabWasLeftIsDropped() throws Exception {
        MainActivity main;
        // The server's request handler is synchronized on the server object, so holding this lock
        // keeps it from answering until the results tab is open; the home tab's answer then
        // arrives for a tab that is no longer shown.
        synchronized (server) {
            main = signedIn("token-newbie");
            openTab(main, R.id.navigation_results);
        }
        await(() -> "Ваша учётная запись ещё не подтверждена".equals(snackbar(main)));
        // Pending work runs after the results tab's own snackbar, and the activity must still be
        // open, so the dropped answer ended nothing.
        settle();
        assertFalse(main.isFinishing());
    }

    @Test
    public void tabsStayOpenWhenTheServerCantBeReachedAndContactsComeFromTheCache() throws Exception {
        MainActivity online = signedIn("token-seller");
        openTab(online, R.id.navigation_contacts);
        await(() -> text(online, R.id.txt_phone).equals("+996312000000"));
        // The first session fills the contacts cache; settle lets it finish before the server
        // stops listening.
        settle();
        BackendServer.stop();

        MainActivity main = signedIn("token-seller");
        SwipeRefreshLayout home = main.findViewById(R.id.swipe_refresh_layout);
        AppLauncher.idleUntil(() -> !home.isRefreshing());
        // With the server unreachable, each tab must still end its refresh.
        for (int tab : new int[]{R.id.navigation_results, R.id.navigation_contacts}) {
            openTab(main, tab);
            SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_refresh_layout);
            await(() -> !swipe.isRefreshing());
        }
        // The contacts come from the cache that the first session filled.
        assertEquals("+996312000000", text(main, R.id.txt_phone));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_phone).getVisibility());
        openTab(main, R.id.navigation_chat);
        // Chat must stop showing its loading status while the activity stays open with a fragment
        // in its container.
        await(() -> main.findViewById(R.id.txt_loading_status).getVisibility() == View.GONE);
        assertFalse(main.isFinishing());
        assertNotNull(main.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
