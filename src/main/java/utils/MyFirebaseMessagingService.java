/*
 * Receives Firebase data messages and dispatches them on the "type" key. For "chat_message" it
 * stores the message through DbMessages. If the chat screen is closed, it also shows or updates a
 * single inbox-style notification and reports delivery to the backend. It then always sends a
 * local broadcast. For "news" it posts a per-item notification that opens the news details screen.
 * onCreate sets up the notification manager, preferences and database helper before any message is
 * handled.
 */
package utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.loopj.android.http.JsonHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import db.DbMessages;

import java.util.Map;

import kg.honor.ChatFragment;
import kg.honor.MainActivity;
import kg.honor.NewsDetailsActivity;
import kg.honor.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private DbMessages dbMessages;
	private SharedPreferences mPrefs;
	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();

		//Init system notification manager
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		mPrefs = getApplication().getSharedPreferences("prefs", MODE_PRIVATE);

		dbMessages = new DbMessages(getApplicationContext());
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();

		if (data.get("type").equals("chat_message")){
			int message_id = Integer.parseInt(data.get("message_id"));
			String message_text = data.get("message_text");
			// Appending "000" turns a seconds string into a milliseconds string, e.g. "1500"
			// becomes "1500000".
			String message_date = data.get("message_date")+"000";

			// The last insert argument is 1 when the chat screen is open and 0 otherwise. Only in
			// the closed case is a notification shown and delivery reported.
			if (ChatFragment.isChatOpen) {
				dbMessages.insert(message_id, message_text, message_date, "in", 1, 1, 1);
			}
			else {
				dbMessages.insert(message_id, message_text, message_date, "in", 1, 1, 0);
				notifyNewMessage(message_text);
				httpSetDeliveredStatus(message_id);
			}

			//New message notification for activity fragment
			sendNewMsgNoti();

		}
		else if (data.get("type").equals("news")){
			int news_id = Integer.parseInt(data.get("id"));
			String news_title = data.get("title");
			notifyNews(news_id, news_title);
		}
    }

	private void notifyNews(int news_id, String news_title){

		Intent intent = new Intent(this, NewsDetailsActivity.class);
		intent.putExtra("id", news_id);
		intent.putExtra("title", news_title);
		intent.putExtra("load_content", true);
		// Using news_id as the request code keeps each item's PendingIntent and extras apart.
		// FLAG_ONE_SHOT lets it fire only once.
		PendingIntent pIntent = PendingIntent.getActivity(this, news_id, intent, PendingIntent.FLAG_ONE_SHOT);

		Bundle extras = new Bundle();
		extras.putInt("id", news_id);//news id
		extras.putString("title", news_title);//news title
		extras.putBoolean("load_content", true);

		//Build notification using support compat builder
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this);
		notiBuilder.setSmallIcon(getNotificationIcon());
		notiBuilder.setContentTitle(getString(R.string.app_name) + " - " + getString(R.string.news));
		notiBuilder.setContentText(news_title);
		notiBuilder.setExtras(extras);
		notiBuilder.setAutoCancel(true);
		notiBuilder.setPriority(Notification.PRIORITY_HIGH);
		notiBuilder.setCategory("msg");
		notiBuilder.setContentIntent(pIntent);

		//Create notification and assign sound
		Notification notification = notiBuilder.build();
		// Default sound and vibration are OR-ed into the built notification so the system plays
		// both.
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		try {
			// news_id is also the notification id, so each item gets its own entry and a repeat of
			// the same id replaces it. Any exception is swallowed so the service keeps running.
			notificationManager.notify(news_id, notification);
		} catch (Exception e) {
		}

	}

	private void notifyNewMessage(String message_text){
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("goto", "chat");//chat
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Fixed request code 1 and notification id 1 mean each new chat message replaces the
		// previous chat notification rather than adding another.
		PendingIntent pIntent = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);

		//Get unread messages count
		int count_msgs = dbMessages.getUnreadMsgCount();

		String notification_text;
		// Exactly one unread message shows its own text. Any other count, including 0, uses the
		// formatted count string, e.g. 3 unread gives the num_new_messages text with "3".
		if (count_msgs != 1){
			String str_msgs = String.valueOf(count_msgs);
			notification_text = getString(R.string.num_new_messages, str_msgs);
		}
		else {
			notification_text = message_text;
		}

		Bundle extras = new Bundle();
		extras.putString("goto", "chat");//chat

		//Build notification using support compat builder
		NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(this);
		notiBuilder.setSmallIcon(getNotificationIcon());
		notiBuilder.setContentTitle(getString(R.string.app_name));
		notiBuilder.setContentText(notification_text);
		notiBuilder.setNumber(count_msgs);
		notiBuilder.setExtras(extras);
		notiBuilder.setAutoCancel(true);
		notiBuilder.setPriority(Notification.PRIORITY_HIGH);
		notiBuilder.setCategory("msg");
		notiBuilder.setContentIntent(pIntent);

		//show up to 5 unread messages
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(notiBuilder);
		int limit = 0;
		//get unread messages from database to display in notification
		Cursor unread_cursor = dbMessages.getUnreadMsg();
		// Column 1 of each row is taken as the line text. The do-while adds lines until the cursor
		// ends or 5 are added.
		if (unread_cursor.moveToFirst()){
			do {
				String msg_text = unread_cursor.getString(1);
				inboxStyle.addLine(msg_text);
				limit++;
			}
			while (unread_cursor.moveToNext() && limit < 5);
		}
		unread_cursor.close();
		inboxStyle.setBigContentTitle(getString(R.string.app_name));
		// The leftover count goes into the summary, e.g. 7 unread with 5 lines shown gives
		// num_more with "2". No summary is set when nothing is left over.
		int more = count_msgs - limit;
		if (more > 0) {
			String more_msgs = String.valueOf(more);
			inboxStyle.setSummaryText(getString(R.string.num_more, more_msgs));
		}
		//Create notification and assign sound
		Notification notification = inboxStyle.build();
		notification.defaults |= Notification.DEFAULT_SOUND;
		notification.defaults |= Notification.DEFAULT_VIBRATE;

		try {
			notificationManager.notify(1, notification);
		} catch (Exception e){}
	}

	private void httpSetDeliveredStatus(int message_id) {
        //Set message status as delivered
        String url = "/chat/messages/delivered?message_id="+message_id;
        // JsonHttpResponseHandler is a TextHttpResponseHandler, so this call resolves to the
        // token-taking text get overload. Every callback is empty, so the result has no effect.
        MySyncHTTP.get(url, mPrefs.getString("token", ""), new JsonHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
            }
        });
    }

	private void sendNewMsgNoti() {
		// The broadcast stays inside the app, and only receivers registered for action
		// "new_message" get it.
		Intent intent = new Intent("new_message");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private int getNotificationIcon(){
		return R.mipmap.ic_launcher;
	}

}
