/*
 * Reads events from the Android calendar content provider, sorted by start and then by end time,
 * and turns up to ten of today's unfinished events into one space-separated key=value string for a
 * clock face. Each event fills one slot, c1 to c10, with its id, title, begin and end times,
 * location, a fixed colour, and its start and end as dial angles and day percentages. Unused slots
 * get blank values, and a leading cex flag tells whether any event was found.
 */
package com.renrenex.myclockskinApp.widgetprovider;

import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.renrenex.ClockSkinCoco.WatchApp;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CalendarEvents {
    /**
     * index counts the filled slots; it names each slot and decides both the blank padding and the
     * cex flag.
     */
    public String getNextEvents() {
        int index = 0;

		Log.d("calendar", "getNextEvents");
		Uri uri = Uri.parse("content://com.android.calendar/events");
		String[] columns = { "calendar_id", "title", "dtstart", "dtend", "eventLocation"};
		Cursor cursorFromContentProvider = null;
        try{
            // Without calendar permission the query throws SecurityException and the cursor stays
            // null, which yields ten blank slots and cex=false.
            cursorFromContentProvider = WatchApp.getInstance().getContentResolver().query(uri, columns, null, null, "dtstart ASC, dtend ASC");
        }catch (SecurityException securityException){
            // without calendar permission the events are left empty
        }

		// Local midnight today; it limits events to today and is the zero point of the dial
		// values.
		long currentTime = Calendar.getInstance().getTimeInMillis();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long dayStartTime = c.getTimeInMillis();

        StringBuilder cal_data = new StringBuilder();
		if (cursorFromContentProvider != null) {
			if (cursorFromContentProvider.moveToFirst()) {

				int indID = cursorFromContentProvider.getColumnIndex(columns[0]);
				int indTitle = cursorFromContentProvider.getColumnIndex(columns[1]);
				int indStart = cursorFromContentProvider.getColumnIndex(columns[2]);
				int indEnd = cursorFromContentProvider.getColumnIndex(columns[3]);
				int indLocal = cursorFromContentProvider.getColumnIndex(columns[4]);

                // The loop ends after the row that fills the tenth slot or at the last row.
                do {
                    String calendarTitle = cursorFromContentProvider.getString(indTitle);
					String eventEndDate = cursorFromContentProvider.getString(indEnd);
					// An event without an end time is treated as ending at its start.
					if (eventEndDate == null) eventEndDate = cursorFromContentProvider.getString(indStart);
					String eventBeginTime = formatTime(cursorFromContentProvider.getString(indStart));
					String eventEndTime = formatTime(eventEndDate);
					String Location = cursorFromContentProvider.getString(indLocal);
					String ID = cursorFromContentProvider.getString(indID);
                    // dtstart and dtend are read as millisecond strings; a non-numeric value
                    // throws NumberFormatException.
                    long startTime = Long.parseLong(cursorFromContentProvider.getString(indStart));
                    long endTime = Long.parseLong(eventEndDate);

                    // Keeps events that start or end after now, so an event already in progress is
                    // still listed.
                    if (startTime > currentTime || endTime > currentTime) {
                        // Keeps only events that end before the next local midnight, which is
                        // midnight plus 86,400,000 ms.
                        if (endTime < dayStartTime + (24 * 60 * 60 * 1000)) {
							index++;

							String el = "c" + String.valueOf(index);

							cal_data.append(" ").append(el).append("i=").append(ID);
							cal_data.append(" ").append(el).append("t=").append("'").append(calendarTitle).append("'");
							cal_data.append(" ").append(el).append("b=").append("'").append(eventBeginTime).append("'");
							cal_data.append(" ").append(el).append("e=").append("'").append(eventEndTime).append("'");
							cal_data.append(" ").append(el).append("iex=").append("true ");
							cal_data.append(" ").append(el).append("l=").append("'").append(Location).append("'");
							cal_data.append(" ").append(el).append("c=").append("'").append("ff0000").append("'");
							long pos1 = startTime - dayStartTime;
							// Angle on a 24-hour dial and percent of the day, truncated by integer
							// division: a start at 06:00 gives pos1 = 21,600,000 ms, br = 90 and
							// bp = 25; an event that began before midnight gives negative values.
							cal_data.append(" ").append(el).append("br=").append((pos1 * 360) / (24 * 60 * 60 * 1000));
                            cal_data.append(" ").append(el).append("bp=").append((pos1 * 100) / (24 * 60 * 60 * 1000));
                            pos1 = endTime - dayStartTime;
                            cal_data.append(" ").append(el).append("er=").append(((pos1 * 360) / (24 * 60 * 60 * 1000)));
                            cal_data.append(" ").append(el).append("ep=").append(((pos1 * 100) / (24 * 60 * 60 * 1000)));

							Log.d("calendar", cal_data.toString());
                        }
                    }
					// 10건까지만 가져온다.
                    if (!cursorFromContentProvider.moveToNext() || index >= 10)
                        break;
                } while (true);
			}
			cursorFromContentProvider.close();
		}
        // Runs from index + 1 through 10, so it adds nothing when ten events were found.
        for (int emptyIndex = index + 1; emptyIndex < 11; emptyIndex++) {
            // fill the remaining slots up to c10 with empty entries
            String el = "c" + String.valueOf(emptyIndex);
            cal_data.append(" ").append(el).append("i=").append("0");
            cal_data.append(" ").append(el).append("t=").append("''");
            cal_data.append(" ").append(el).append("b=").append("''");
            cal_data.append(" ").append(el).append("e=").append("''");
            cal_data.append(" ").append(el).append("iex=").append("false ");
            cal_data.append(" ").append(el).append("l=").append("''");
            cal_data.append(" ").append(el).append("c=").append("'").append("ff0000").append("'");
            cal_data.append(" ").append(el).append("br=").append(0);
            cal_data.append(" ").append(el).append("bp=").append(0);
            cal_data.append(" ").append(el).append("er=").append(0);
            cal_data.append(" ").append(el).append("ep=").append(0);
        }
        // cex is true when at least one slot was filled.
        if(index>0){
            return "cex=true " + cal_data.toString();
        }else {
            return "cex=false " + cal_data.toString();
        }
	}

	/**
	 * Formats a millisecond string as 24-hour HH:mm in the default time zone and returns "none"
	 * for null; a non-numeric string throws NumberFormatException.
	 */
	private static String formatTime(String timeString) {
		String result = "none";
		if (timeString == null) return result;

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		result = sdf.format(new Date(Long.parseLong(timeString)));
		return result;
	}
}
