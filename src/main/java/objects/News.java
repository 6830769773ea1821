/*
 * Builds one news item from a JSON string: it copies id, title and content, turns the seconds
 * timestamp into a date string, picks two image URLs and keeps the whole object, re-serialized, in
 * data.
 */
package objects;

import includes.Helper;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class News {
	public int id;
	public String title;
	public String desc;
	public String date;
	public String image_url;
	public String image_url_xl;
	public String data;

	public News(String json){
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(json);

			id = jsonObject.getInt("id");
			title = jsonObject.getString("title");
			desc = jsonObject.getString("content");

			Calendar cal = Calendar.getInstance();
			// Seconds are multiplied by 1000 to get milliseconds, e.g. 1500 becomes 1500000.
			cal.setTimeInMillis(jsonObject.getLong("created_at_seconds")*1000);
			date = Helper.parseDate(cal.getTime());

			// isNull is true for both an absent key and a JSON null; either way both URLs become
			// empty strings instead of null.
			if (!jsonObject.isNull("main_image")){
				JSONObject imageXs = jsonObject.getJSONObject("main_image").getJSONObject("conversions").getJSONObject("xs");
				image_url = imageXs.getString("url");

				JSONObject imageXl = jsonObject.getJSONObject("main_image").getJSONObject("conversions").getJSONObject("xl");
				image_url_xl = imageXl.getString("url");
			}
			else {
				image_url = "";
				image_url_xl = "";
			}

			data = jsonObject.toString();

		} catch (JSONException e){
			e.printStackTrace();
		}
	}
}
