/*
 * Collects application-wide settings as static fields. Some are fixed, and others are filled at
 * startup by setters and by the Spring-created bean, whose constructor stores the date format. It
 * also gives static access to the current user from the security context. setAppDownloadUrl
 * rebuilds the per-bundle download address map from a configuration and IPHONE_IPA_MAP.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.ClientLicense;

import com.notnoop.apns.ApnsService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Creating this Spring bean writes DATE_FORMAT, so BaseModel's date formatting only has a pattern
 * once the bean exists or setDateFormat has been called.
 */
@Component
public class Constants {

	private static final Log LOG = LogFactory.getLog(Constants.class);
	public static final String CONTENT_TYPE_TEXT = "text/plain";
	public static final String CONTENT_TYPE_HTML = "text/html";
	public static final String CONTENT_TYPE_PDF = "application/pdf";
	/**
	 * Prefixes include the trailing colon, so a property name is just prefix plus local name.
	 */
	public static final String BAMBOO_NAMESPACE = "bamboo" + ":";
	public static final String JCR_NAMESPACE = "jcr" + ":";
	public static final String BAMBOO_WORKSPACE = "bamboo";
	public static final String API_CODE_PUBLISH_SUCCESS = "PUBLISH_SUCCESS";
	public static final String API_CODE_PUBLISH_FAIL = "PUBLISH_FAIL";
	public static final String REGISTER_API_URL = "/register";
	public static final String API_CONTEXT_PATH = "/api";
	public static final String WILDCARD_CHAR = "*";
	public static final String[] JCR_INVALID_CHARS = new String[]{"^","(",")","{","}","[","]","\""};
	public static final String NAME_WILDCARD_CHAR = " *";
	/**
	 * The non-final statics below are shared process-wide, and each assignment is seen by every
	 * later reader.
	 */
	public static String DATE_FORMAT;
	public static ClientLicense CLIENT_LICENSE;
	public static String STATIC_CONTENT_URL;
	public static String CDN_STATIC_CONTENT_URL;
	public static Map<String, String> APP_DOWNLOAD_URL_MAP = new HashMap<>();
	public static Map<String, ApnsService> APNS_SERVICES_MAP;
	/**
	 * setAppDownloadUrl publishes a download address only for bundle ids that already have an
	 * entry here, so this map must be filled first.
	 */
	public static Map<String, IphoneIpa> IPHONE_IPA_MAP = new HashMap<>();
	public static final String LICENSE_NOTIFICATION_EMAIL = "licence-alerts@vendor.example";
	public static final String AM="am";
	public final static String PM="pm";
	public static int SESSION_TIMEOUT;
	public static String ADMIN_USER;
	public static String LDAP_TYPE;
	public static final String LDAP_TYPE_OPENDS = "opends";
	public static final String LDAP_TYPE_AD = "ad";
	public static final String LDAP_DEFAULT_PASSWORD = "<LDAP_DEFAULT_PASSWORD>";
	public static boolean USE_TYPEKIT_FONT;
	public static String PUBLISH_PATH = null;
	public static String IOS_BAMBOO_URL_PREFIX = "bamboo";
	public static String BAMBOO_TITLE = "Bamboo";
	public static String BAMBOO_ICON_PATH = "dl-bamboo.png";
	public static String IOS_MYRESPONSE_URL_PREFIX = "myresponse";
	public static String MYRESPONSE_TITLE = "myResponse";
	public static String MYRESPONSE_ICON_PATH = "dl-myresponse.png";
		
	/**
	 * Receives the date format from Spring and stores it in the static DATE_FORMAT.
	 */
	@Autowired(required=true)
	public Constants(String dateFormat) {
		DATE_FORMAT = dateFormat;
	}
	
	/**
	 * Returns null when there is no authentication or no principal, or when the principal is a
	 * String. Any other principal is cast to AuthenticatedUserDetails, and a principal of a
	 * different type throws ClassCastException.
	 */
	public static AuthenticatedUserDetails getLoggedInUser() {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		AuthenticatedUserDetails userDetails = null;
		// anonymous authentication carries a plain String principal
		if(authentication != null && authentication.getPrincipal() != null && 
				!(authentication.getPrincipal() instanceof String)) {
			userDetails = (AuthenticatedUserDetails) authentication.getPrincipal();
		}
		return userDetails;
	}

	public static void setDateFormat(String dateFormat) {
		Constants.DATE_FORMAT = dateFormat;
	}

	public static void setStaticContentUrl(String staticContentUrl) {
		Constants.STATIC_CONTENT_URL = staticContentUrl;
	}
	
	public static void setAppDownloadUrl(Configuration configuration) {
		// a deleted app's address goes with it
		APP_DOWNLOAD_URL_MAP.clear();
		if (configuration != null && configuration.getIphoneAppBundleIds() != null
				&& configuration.getIphoneAppBundleIds().length > 0) {
			for (String bundleId : configuration.getIphoneAppBundleIds()) {
				IphoneIpa iphoneIpa = IPHONE_IPA_MAP.get(bundleId);
				if (iphoneIpa != null) {
					String downloadUrl = configuration.getTransport() 
							+ "://" + configuration.getServerUrl() 
							+ configuration.getIphoneDownloadPath();
					APP_DOWNLOAD_URL_MAP.put(bundleId, downloadUrl);
				}
			}
		}
	}

	public static void setCdnStaticContentUrl(String cdnStaticContentUrl) {
		Constants.CDN_STATIC_CONTENT_URL = cdnStaticContentUrl;
		
	}
	
	public static void setSessionTimeout(int sessionTimeout) {
		Constants.SESSION_TIMEOUT = sessionTimeout;
		
	}
	
	public static void setAdminUser(String adminUser) {
		Constants.ADMIN_USER = adminUser;
		
	}

	/**
	 * Also logs the new value at debug level.
	 */
	public static void setLdapType(String ldapType) {
		Constants.LDAP_TYPE = ldapType;
		LOG.debug("Setting ldap type static to " + LDAP_TYPE);
	}

	public static void setPublishPath(String publishPath) {
		Constants.PUBLISH_PATH = publishPath;		
	}

}
