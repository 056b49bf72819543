package au.com.priritra.bamboo.model;

import au.com.priritra.bamboo.utils.BambooDecryptUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ClientLicense class represents the format of licensee
 *
 */
public class ClientLicense {
    /**
     * Commons logging
     */
    private static final Log LOG = LogFactory.getLog(ClientLicense.class);
    private static final String KEY_SEPARATOR = ",";
    private static final String MODULE_LIST_SEPARATOR = ";";
    private static final String MODULE_KEY_SEPARATOR = "=";
    private static final String MODULE_ENABLED = "1";

    public static final String MODULE_LOCATE_MY_TEAM = "LOCATE_MY_TEAM";
    public static final String MODULE_RUN_CODES = "RUN_CODES";
    public static final String MODULE_MY_ALERT_BUTTON = "MY_ALERT_BUTTON";
    public static final String MODULE_TOUCH_BASE = "TOUCH_BASE";

    private String holderName;
    private String issueDate;
    private Long deviceLimit;
    private Map<String, String> modulesMap = new HashMap<String, String>();

    /***
     * Constructor
     * 
     * The constructor will take a encrypted license key, decrypt it, and parse the data into the object's fields
     * 
     * @param key
     *            Encrypted license key
     */
    public ClientLicense(String key) {
        String licenceKey = BambooDecryptUtils.decrypt(key);

        // The decrypted key is comma separated: issue date, holder name, device limit, then an
        // optional module list. Fewer than three fields throws ArrayIndexOutOfBoundsException, and
        // a non-numeric limit throws NumberFormatException. split drops empty fields, which shifts
        // later fields left.
        String[] data = StringUtils.split(licenceKey, KEY_SEPARATOR);
        this.issueDate = data[0];
        this.holderName = data[1];
        this.deviceLimit = Long.valueOf(data[2]);

        // parse the modules and convert them into a map
        if (data.length > 3) {
            String moduleKeyValuePairs = data[3];
            // Modules are semicolon-separated KEY=VALUE pairs, e.g. "TOUCH_BASE=1;RUN_CODES=0".
            String[] pairs = StringUtils.split(moduleKeyValuePairs, MODULE_LIST_SEPARATOR);

            for (String pair : pairs) {
                if (StringUtils.isNotEmpty(pair)) {
                    String[] module = StringUtils.split(pair, MODULE_KEY_SEPARATOR);
                    LOG.debug("module=" + module);
                    // A pair with no value throws ArrayIndexOutOfBoundsException. A repeated key
                    // keeps the last value.
                    modulesMap.put(module[0], module[1]);
                }
            }

        }
    }

    /**
     * @return the holderName
     */
    public String getHolderName() {
        return holderName;
    }

    /**
     * @return the deviceLimit
     */
    public Long getDeviceLimit() {
        return deviceLimit;
    }

    /**
     * @return the issueDate
     */
    public String getIssueDate() {
        return issueDate;
    }

    /**
     * @return the modulesMap
     */
    public Map<String, String> getModulesMap() {
        return modulesMap;
    }

    /**
     * Checks if a module is enabled within the license
     * 
     * @param moduleKey
     * @return true if the module is enabled.
     */
    public boolean isModuleEnabled(String moduleKey) {
        // A module is enabled only when its stored value is exactly "1". An absent key or any
        // other value means disabled.
        return modulesMap != null && modulesMap.get(moduleKey) != null && MODULE_ENABLED.equals(modulesMap.get(moduleKey));
    }

}
