package kg.honor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;

/**
 * Starts the backend stand-in with its data file, grants the app's permissions, and drives the app
 * as a user would: launch, type, click, wait for the server's answer on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected BackendServer server;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        // Each test starts from the default data; serve can replace the running server later in
        // the test.
        server = BackendServer.start(BackendServer.DEFAULT_DATA);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.VIBRATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // The field is static, so a value set by an earlier test would stay in the class.
        // Resetting it makes each test start with the chat counted as closed.
        ChatFragment.isChatOpen = false;
    }

    /** Lets answers still on their way land in this test. */
    @After
    public void settle() {
        // The condition is true only on its seventh call. That gives seven looper idles with six
        // 50 ms sleeps between them, about 300 ms. An anonymous class is used because a lambda
        // cannot keep the mutable counter.
        AppLauncher.idleUntil(new BooleanSupplier() {
            int rounds;

            public boolean getAsBoolean() {
                return ++rounds > 6;
            }
        });
    }

    /** The stand-in's usual content, to change for one test and hand to serve. */
    protected static JSONObject defaultData() throws Exception {
        // The test gets a fresh copy on each call, so changing it does not touch the default file.
        return new JSONObject(new String(Files.readAllBytes(BackendServer.DEFAULT_DATA.toPath()),
                StandardCharsets.UTF_8));
    }

    protected void serve(JSONObject data) throws Exception {
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        server = BackendServer.start(file);
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    protected Activity launch(Class<? extends Activity> type) throws Exception {
        return AppLauncher.launch(new Intent(app, type));
    }

    /**
     * With a token stored, MainActivity skips SignInActivity and opens the tabs, so the cast
     * holds.
     */
    protected MainActivity signedIn(String token) throws Exception {
        prefs().edit().putString("token", token).apply();
        return (MainActivity) launch(MainActivity.class);
    }

    protected static void await(BooleanSupplier condition) {
        // idleUntil returns false after 100 rounds, about five seconds, and the test then fails
        // with "timed out".
        assertTrue("timed out", AppLauncher.idleUntil(condition));
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T openTab(MainActivity activity, int tab) {
        activity.findViewById(tab).performClick();
        // A fragment commit runs later on the main looper, so one idle is needed before the
        // container holds the new tab's fragment.
        AppLauncher.idleUntil(() -> true);
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    protected static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    protected static String text(Activity activity, int view) {
        return ((TextView) activity.findViewById(view)).getText().toString();
    }

    /** The message of the dialog shown last, or null when none shows. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // This returns null both when no dialog was ever created and when the last one has been
        // dismissed.
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    protected static void clickOk() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // One idle lets whatever the button's handler posted run before the test goes on.
        AppLauncher.idleUntil(() -> true);
    }

    protected static String snackbar(Activity activity) {
        TextView view = activity.findViewById(android.support.design.R.id.snackbar_text);
        // This returns null while no Snackbar is in the activity's view tree.
        return view == null ? null : view.getText().toString();
    }
}
