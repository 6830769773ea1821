/*
 * Drives the sign-up screen through Robolectric against the backend server held in the inherited
 * server field. Each test opens the screen from the sign-in screen, fills the form, presses
 * sign-up and checks the outcome: a registration with a picked region, client-side flagging of
 * empty fields, and a login the server reports as taken.
 */
package kg.honor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.ListView;

import org.junit.Test;

public class SignUpTest extends AppTestBase {

    /**
     * Robolectric records the intent fired by the sign-in screen's button without starting it, so
     * the helper launches that recorded intent itself and returns the started activity.
     */
    private Activity openSignUp() throws Exception {
        Activity signIn = launch(MainActivity.class);
        signIn.findViewById(R.id.btn_sign_up).performClick();
        return AppLauncher.launch(shadowOf(signIn).getNextStartedActivity());
    }

    /**
     * Fills every field with valid text except the login, which each test chooses; tests then
     * blank single fields to steer one case.
     */
    private void fillForm(Activity signUp, String login) {
        type(signUp, R.id.edt_login, login);
        type(signUp, R.id.edt_passowrd, "pass word");
        type(signUp, R.id.edt_name, "Бакыт");
        type(signUp, R.id.edt_phone, "+996700777888");
        type(signUp, R.id.edt_region, "Ош");
        type(signUp, R.id.edt_city, "Ош");
        type(signUp, R.id.edt_street, "ул. Курманжан Датки, 3");
        type(signUp, R.id.edt_shop_name, "Смартфоны");
    }

    @Test
    public void signUpWithAPickedRegionRegistersTheUserAndOpensTheTabs() throws Exception {
        Activity signUp = openSignUp();
        fillForm(signUp, "bakyt");
        // The region is cleared so that the value checked below can only come from the picker.
        type(signUp, R.id.edt_region, "");
        signUp.findViewById(R.id.edt_region).performClick();
        Intent pickIntent = shadowOf(signUp).getNextStartedActivityForResult().intent;
        Activity pick = AppLauncher.launch(pickIntent);
        ListView regions = pick.findViewById(R.id.listview);
        // The picker's list fills only after its data arrives, so the test waits until three rows
        // are there before clicking.
        await(() -> regions.getAdapter() != null && regions.getAdapter().getCount() == 3);
        // Position 2, the third row, must yield the region named Чуйская область, which the server
        // later stores as region_id 3.
        regions.performItemClick(null, 2, 2);

        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        // Robolectric does not hand results back on its own, so the picker's result intent is
        // delivered to the sign-up screen by hand.
        shadowOf(signUp).receiveResult(pickIntent, Activity.RESULT_OK, shadowOf(pick).getResultIntent());
        assertEquals("Чуйская область", text(signUp, R.id.edt_region));

        signUp.findViewById(R.id.btn_sign_up).performClick();
        await(() -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, server.user("bakyt").getInt("region_id"));
        assertEquals("pass word", server.user("bakyt").getString("password"));
        // No requested URL holds the text "password", so the password field went in a request body
        // rather than a query string.
        assertFalse(server.requestedUrlsHold("password"));
        // The session token saved in preferences must be the one the server issued to this new
        // user.
        assertEquals(server.user("bakyt").getString("api_token"), prefs().getString("token", ""));
    }

    @Test
    public void emptyRequiredFieldsAreFlaggedAndNothingIsSent() throws Exception {
        Activity signUp = openSignUp();
        fillForm(signUp, "");
        type(signUp, R.id.edt_city, "");
        signUp.findViewById(R.id.btn_sign_up).performClick();

        assertEquals("Заполните поле", ((TextInputLayout) signUp.findViewById(R.id.input_layout_login)).getError().toString());
        assertEquals("Заполните поле", ((TextInputLayout) signUp.findViewById(R.id.input_layout_city)).getError().toString());
        // Email is not filled by fillForm yet shows no error, so it is optional; name is filled
        // and must stay clean.
        assertNull(((TextInputLayout) signUp.findViewById(R.id.input_layout_email)).getError());
        assertNull(((TextInputLayout) signUp.findViewById(R.id.input_layout_name)).getError());
        // Pending work is run first so that the missing dialog shows no request ended in a server
        // message.
        settle();
        assertNull(dialogMessage());
    }

    @Test
    public void takenLoginShowsTheServersMessage() throws Exception {
        Activity signUp = openSignUp();
        // "seller" already exists, so the server's register answers 422 with this message and the
        // app shows it in a dialog.
        fillForm(signUp, "seller");
        signUp.findViewById(R.id.btn_sign_up).performClick();

        await(() -> "This login is taken".equals(dialogMessage()));
        // No activity was started, so the user stays on the form.
        assertNull(shadowOf(signUp).getNextStartedActivity());
    }
}
