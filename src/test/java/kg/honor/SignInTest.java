package kg.honor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.design.widget.TextInputLayout;
import android.widget.ListView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends AppTestBase {

    private Activity signIn(String login, String password) throws Exception {
        // MainActivity finds no token, starts SignInActivity and finishes itself, so launch
        // returns the sign-in screen.
        Activity signIn = launch(MainActivity.class);
        type(signIn, R.id.edt_email, login);
        type(signIn, R.id.edt_pass, password);
        signIn.findViewById(R.id.btn_sign_in).performClick();
        return signIn;
    }

    @Test
    public void startSendsSignedOutUserToSignInAndSignedInUserToTheTabs() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // With no token, MainActivity hands on to SignInActivity. Once a token is stored, it
        // stays, and because there is no "goto" extra it selects the home tab, which shows
        // MainFragment.
        assertTrue(AppLauncher.launch(launcher) instanceof SignInActivity);

        prefs().edit().putString("token", "token-seller").apply();
        Activity activity = AppLauncher.launch(launcher);
        assertTrue(activity instanceof MainActivity);
        assertTrue(((MainActivity) activity).getSupportFragmentManager()
                .findFragmentById(R.id.container) instanceof MainFragment);
    }

    @Test
    public void signInStoresTheTokenAndReachesTheHomeTabWithTheUsersStats() throws Exception {
        Activity signIn = signIn("seller", "secret123");

        // Sign-in ends by starting the next activity and finishing itself, so the test waits until
        // that start is recorded.
        await(() -> shadowOf(signIn).peekNextStartedActivity() != null);
        assertTrue(signIn.isFinishing());
        assertFalse(prefs().getString("token", "").equals("token-seller"));
        assertEquals("seller", new JSONObject(prefs().getString("user_data", "")).getString("login"));
        // The stored user data keeps the login but has no "api_token" field.
        assertFalse(prefs().getString("user_data", "").contains("api_token"));
        assertFalse(server.requestedUrlsHold("secret123"));

        Activity home = AppLauncher.launch(shadowOf(signIn).getNextStartedActivity());
        // The home tab fills its statistics and list from the server after it opens, so each check
        // waits for its value.
        await(() -> text(home, R.id.txt_total_bonuses).equals("1200 сом"));
        assertEquals("700 сом", text(home, R.id.txt_unpaid_bonuses));
        assertEquals("3 шт.", text(home, R.id.txt_total_sales));
        await(() -> ((ListView) home.findViewById(R.id.listview)).getAdapter().getCount() == 3);
    }

    @Test
    public void signInAsksForMissingPermissionsThenReplaysTheClickAndFlagsEmptyFields() throws Exception {
        Activity asked = launch(MainActivity.class);
        shadowOf(app).denyPermissions(android.Manifest.permission.CAMERA);
        // Because CAMERA is denied, the click asks for permissions first. The fields are not
        // checked yet, so no error is set.
        asked.findViewById(R.id.btn_sign_in).performClick();

        ShadowActivity.PermissionsRequest request = shadowOf(asked).getLastRequestedPermission();
        assertEquals(SignInActivity.PERMISSION_ALL, request.requestCode);
        assertNull(((TextInputLayout) asked.findViewById(R.id.input_layout_email)).getError());

        // The screen turns while the system asks.
        asked.recreate();
        AppLauncher.idleUntil(() -> true);
        Activity signIn = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)
                .stream().filter(activity -> activity instanceof SignInActivity).findFirst().get();
        TextInputLayout login = signIn.findViewById(R.id.input_layout_email);

        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        // Every requested permission is answered as granted, in the same order as the request.
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // The granted result replays the sign-in click on the new instance. With both fields still
        // empty, each one is flagged.
        signIn.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);

        assertEquals("Заполните поле", login.getError().toString());
        assertEquals("Заполните поле", ((TextInputLayout) signIn.findViewById(R.id.input_layout_pass)).getError().toString());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        Activity signIn = signIn("seller", "wrong");

        // The server's own error text is shown in a dialog. No token is stored and the sign-in
        // screen stays open.
        await(() -> "Wrong login or password".equals(dialogMessage()));
        assertFalse(prefs().contains("token"));
        assertFalse(signIn.isFinishing());
    }

    @Test
    public void menuSwitchesTheLanguageAndRemembersIt() throws Exception {
        Activity signIn = launch(MainActivity.class);
        // Choosing English stores "en" under "language" and applies it, so the next string lookup
        // already returns the English text.
        shadowOf(signIn).clickMenuItem(R.id.action_to_english);
        AppLauncher.idleUntil(() -> true);

        assertEquals("en", prefs().getString("language", ""));
        assertEquals("Sign in", signIn.getString(R.string.sign_in));
    }
}
