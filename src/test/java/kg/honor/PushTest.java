package kg.honor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import utils.MyFirebaseInstanceIDService;
import utils.MyFirebaseMessagingService;

public class PushTest extends AppTestBase {

    @Test
    public void newsPushNotifiesAndOpensTheNewsLoadedFromTheServer() throws Exception {
        prefs().edit().putString("token", "token-seller").apply();
        Map<String, String> data = new HashMap<>();
        data.put("type", "news");
        data.put("id", "1");
        data.put("title", "Старт бонусной программы");
        // The payload carries only the news id and title, with no content, so the screen it opens
        // has to load the rest from the server.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The news notification is posted under id 1, and its title joins the app name and the
        // news label with " - ".
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(app.getString(R.string.app_name) + " - " + app.getString(R.string.news), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Activity details = AppLauncher.launch(shadowOf(notification.contentIntent).getSavedIntent());
        // The title is checked right after launch with no waiting: it comes from the intent,
        // before any server answer.
        assertEquals("Старт бонусной программы", text(details, R.id.txt_title));
        // The content appears only once the server's answer has been processed, so this check
        // waits for it.
        await(() -> text(details, R.id.txt_content).contains("одобренную"));
        // The content has arrived, so showNews has run past its data check. The image staying
        // hidden therefore means this item's image_url_xl is empty.
        assertEquals(View.GONE, details.findViewById(R.id.image).getVisibility());
    }

    @Test
    public void refreshedPushTokenIsSavedAndSentWhenSignedIn() throws Exception {
        prefs().edit().putString("token", "token-seller").apply();
        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();

        // This is the key the Firebase stub hands out. It has to reach both the local "push_key"
        // preference and the server's "push_token" for this user.
        String pushKey = FirebaseInstanceId.getInstance().getToken();
        assertEquals(pushKey, prefs().getString("push_key", ""));
        assertEquals(pushKey, server.user("seller").getString("push_token"));
    }
}
