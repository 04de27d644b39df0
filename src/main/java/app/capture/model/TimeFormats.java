/*
 * Holds one shared DateTimeFormatter for year-month-day followed by 24-hour hours and minutes,
 * with no seconds.
 */
package app.capture.model;

import java.time.format.DateTimeFormatter;

public abstract class TimeFormats {
   public static final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
}
