package kg.honor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListView;

import backend.BackendServer;

import com.google.firebase.messaging.RemoteMessage;

import db.DbMessages;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import utils.MyFirebaseMessagingService;

public class ChatTest extends AppTestBase {

    /**
     * The payload carries only string values, as a data push does; the type key selects the chat
     * branch of the service.
     */
    private void push(int id, String text) {
        Map<String, String> data = new HashMap<>();
        data.put("type", "chat_message");
        data.put("message_id", String.valueOf(id));
        data.put("message_text", text);
        data.put("message_date", "1766100000");
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(data));
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * This reads back the title that MainActivity.updateBagdeCount writes: the plain chat title,
     * or the title followed by " (n)" when there are unread messages.
     */
    private static String chatTitle(MainActivity main) {
        BottomNavigationView navigation = main.findViewById(R.id.navigation);
        return navigation.getMenu().findItem(R.id.navigation_chat).getTitle().toString();
    }

    private static ChatFragment.Item item(ListView list, int position) {
        return (ChatFragment.Item) list.getAdapter().getItem(position);
    }

    @Test
    public void chatLoadsStoresShowsMarksReadAndSends() throws Exception {
        MainActivity main = signedIn("token-seller");
        ChatFragment chat = openTab(main, R.id.navigation_chat);
        ListView list = chat.getView().findViewById(R.id.listview);
        await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Здравствуйте! Чем помочь?", item(list, 0).message);
        assertEquals("in", item(list, 0).direction);
        assertEquals("out", item(list, 1).direction);
        // This shows the loaded messages were also written to the local database, not only shown.
        assertEquals(2, new DbMessages(app).getMsgs().getCount());
        // Opening the chat also reports the first message as read back to the server.
        await(() -> server.user("seller").optJSONArray("chat").optJSONObject(0).optInt("read_by_customer") == 1);

        // The surrounding spaces test trimming: the list, the server and the cleared field below
        // all expect plain "Спасибо".
        type(main, R.id.edit_msg, " Спасибо ");
        main.findViewById(R.id.fab).performClick();
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Спасибо", item(list, 2).message);
        assertEquals("out", item(list, 2).direction);
        assertEquals("", text(main, R.id.edit_msg));
        assertEquals("Спасибо", server.user("seller").getJSONArray("chat").getJSONObject(2).getString("message"));
    }

    @Test
    public void aMessageThatCantReachTheServerIsPutBackWithANetworkError() throws Exception {
        MainActivity main = signedIn("token-seller");
        openTab(main, R.id.navigation_chat);
        // When the loading status is hidden, the first load is done. settle then lets any other
        // answers land, so the failure below comes only from the send.
        await(() -> main.findViewById(R.id.txt_loading_status).getVisibility() == View.GONE);
        settle();
        // The server is stopped through a static call, so every later request fails.
        BackendServer.stop();

        type(main, R.id.edit_msg, "Спасибо");
        main.findViewById(R.id.fab).performClick();
        await(() -> "Ошибка сети".equals(snackbar(main)));
        // On failure the text goes back into the field, so the user can send it again.
        assertEquals("Спасибо", text(main, R.id.edit_msg));
    }

    @Test
    public void chatPushWhileTheChatIsClosedNotifiesRaisesTheBadgeAndOpensTheChat() throws Exception {
        MainActivity main = signedIn("token-seller");
        push(1, "Выплата в пятницу");
        // Both pushes post under notification id 1, so the second one replaces the first: the text
        // becomes the unread count, 2, and number is set to match.
        Notification notification = shadowOf(notifications()).getNotification(1);
        assertEquals("Выплата в пятницу", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        push(7, "И ещё вопрос");
        notification = shadowOf(notifications()).getNotification(1);
        assertEquals("Новых сообщений: 2", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(2, notification.number);
        // Receiving a push also reports delivery to the server for the first message in the user's
        // chat.
        assertEquals(1, server.user("seller").getJSONArray("chat").getJSONObject(0).getInt("delivered_to_customer"));
        // Two unread messages give the title "Чат (2)", in the format updateBagdeCount builds.
        await(() -> chatTitle(main).equals("Чат (2)"));

        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's intent opens MainActivity on the chat tab, and showing the chat marks
        // every stored message as seen, so the count drops to 0 and the title loses its suffix.
        MainActivity opened = (MainActivity) AppLauncher.launch(open);
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment);
        assertEquals(0, new DbMessages(app).getUnreadMsgCount());
        assertEquals("Чат", chatTitle(opened));
    }

    @Test
    public void chatPushWhileTheChatIsOpenReachesItWithoutANotification() throws Exception {
        MainActivity main = signedIn("token-seller");
        ChatFragment chat = openTab(main, R.id.navigation_chat);
        ListView list = chat.getView().findViewById(R.id.listview);
        await(() -> list.getAdapter().getCount() == 2);

        // While the chat is shown, a push adds the message to the open list as a third item, posts
        // no notification and leaves nothing unread.
        push(9, "Новый ответ");
        await(() -> list.getAdapter().getCount() == 3);
        assertEquals("Новый ответ", item(list, 2).message);
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertEquals(0, new DbMessages(app).getUnreadMsgCount());
    }

    @Test
    public void storedMessagesAreReplacedByIdCountedUnreadAndListedOldestFirst() {
        // Worked case: id 5 is stored twice, and CONFLICT_REPLACE keeps only the second row, so
        // there are three rows. Rows 5 and 6 have seen 0, so the unread count is 2.
        DbMessages db = new DbMessages(app);
        db.insert(5, "later", "2000", "in", 1, 1, 0);
        db.insert(4, "first", "1000", "out", 0, 0, 1);
        db.insert(6, "unread", "3000", "in", 1, 1, 0);
        db.insert(5, "edited", "2000", "in", 1, 0, 0);
        assertEquals(2, db.getUnreadMsgCount());

        // getMsgs returns the columns in the order id, message, date, direction,
        // delivered_to_admin, read_by_admin, sorted by date. The rows come back as id 4 (1000), id
        // 5 (2000) and id 6 (3000). The date strings come back as numbers because the column is
        // declared INTEGER.
        Cursor cursor = db.getMsgs();
        assertEquals(3, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(4, cursor.getInt(0));
        assertEquals(1000, cursor.getLong(2));
        assertEquals("out", cursor.getString(3));
        cursor.moveToNext();
        assertEquals("edited", cursor.getString(1));
        // Column 5 is read_by_admin, which is 0 from the replacing insert rather than 1 from the
        // first one.
        assertEquals(0, cursor.getInt(5));

        // setRead sets seen to 1 on every row that has 0, so nothing is left unread.
        db.setRead();
        assertEquals(0, db.getUnreadMsgCount());
    }
}
