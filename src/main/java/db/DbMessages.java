package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local copy of the support chat. One row per message id; "seen" is 1 once the user has had the
 * message on screen, and the unread badge and notification count the rows where it is 0.
 */
public class DbMessages extends SQLiteOpenHelper {

	private static final String TABLE = "messages";

	public DbMessages(Context context) {
		super(context, "messages.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, message TEXT, date INTEGER,"
				+ " direction TEXT, delivered_to_admin INTEGER, read_by_admin INTEGER, seen INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A message whose id is stored already is replaced, since the whole list is fetched again and
	 * again.
	 */
	public void insert(int id, String message, String date, String direction, int deliveredToAdmin,
					   int readByAdmin, int seen) {
		ContentValues values = new ContentValues();
		values.put("id", id);
		values.put("message", message);
		values.put("date", date);
		values.put("direction", direction);
		values.put("delivered_to_admin", deliveredToAdmin);
		values.put("read_by_admin", readByAdmin);
		values.put("seen", seen);
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * Columns: id, message, date, direction, delivered_to_admin, read_by_admin; oldest first.
	 */
	public Cursor getMsgs() {
		return getReadableDatabase().rawQuery("SELECT id, message, date, direction, delivered_to_admin,"
				+ " read_by_admin FROM " + TABLE + " ORDER BY date, id", null);
	}

	public Cursor getUnreadMsg() {
		return getReadableDatabase().rawQuery("SELECT id, message FROM " + TABLE
				+ " WHERE seen = ? ORDER BY date, id", new String[]{"0"});
	}

	public int getUnreadMsgCount() {
		Cursor cursor = getUnreadMsg();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	public void setRead() {
		ContentValues values = new ContentValues();
		values.put("seen", 1);
		getWritableDatabase().update(TABLE, values, "seen = ?", new String[]{"0"});
	}
}
