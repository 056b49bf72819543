package au.com.priritra.bamboo.model.api.admin;

/**
 * Enumerated list of Country codes
 */
public enum CountryCode {
	/**
	 * valueOf needs these exact upper-case names. Any other text throws IllegalArgumentException.
	 */
	AUS, US, UK
}
