package includes;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Helper {

	/**
	 * Formats a date for display in lists and details, e.g. "05.03.2020 14:07".
	 */
	public static String parseDate(Date date) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(date);
	}
}
