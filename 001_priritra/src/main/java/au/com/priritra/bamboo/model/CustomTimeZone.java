package au.com.priritra.bamboo.model;

import java.util.TimeZone;

/**
 * 
 * Custom Time Zone representation
 */
public class CustomTimeZone {

	private TimeZone timezone;

	/**
	 * @param timezone - Original TimeZone class
	 */
	public CustomTimeZone(final TimeZone timezone) {
		this.timezone = timezone;
	}
	
	/**
	 * Build a new shrink version of display name &nbsp; 
	 * example = (GMT-6:00) US/Central
	 * @return new shrink version of display name
	 */
	public String getDisplayName() {
		// transform offset
    	int mSeconds = timezone.getRawOffset() / 1000;
        // Uses the raw offset, so daylight saving is ignored. E.g. -21600000 ms gives -21600 s, h
        // = -6, m = 0, printed "(GMT-6:00) US/Central".
        int h = mSeconds / 3600;
        // abs keeps minutes positive for negative offsets: -12600 s gives h = -3, m = 30.
        int m = Math.abs(mSeconds % 3600) / 60;
        
        return String.format("(GMT%+d:%02d) %s", h, m, timezone.getID());
    }

	/**
	 * @param timezone Original TimeZone class
	 */
	public void setTimezone(final TimeZone timezone) {
		this.timezone = timezone;
	}

	/**
	 * @return Original TimeZone class
	 */
	public TimeZone getTimezone() {
		return timezone;
	}
	
	/**
	 * @return get ID of original {@code TimeZone}
	 */
	public String getId() {
		return timezone.getID();
	}
}
