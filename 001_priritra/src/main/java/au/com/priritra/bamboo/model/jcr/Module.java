/*
 * Holds a module code and its url, read from and written to a JCR node through NodeUtils. The
 * CODE_ constants are fixed code strings. Each value equals its constant name without the CODE_
 * prefix, except CODE_HOME_SCREEN_CONTENT_INTERNAL_CONTACTS, whose value is "INTERNAL_CONTACTS".
 * getId is overridden to keep the id out of JSON.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A System model
 */
@JsonAutoDetect
public class Module extends BaseModel {
    public final static String CODE_CALL_TREE = "CALL_TREE";
    public final static String CODE_MY_PLANS = "MY_PLANS";
    public final static String CODE_MY_ROLES = "MY_ROLES";
    public final static String CODE_EMERGENCY_CONTACTS = "EMERGENCY_CONTACTS";
    public final static String CODE_LAST_PUBLISHED = "LAST_PUBLISHED";
    public final static String CODE_MY_SCENARIOS = "MY_SCENARIOS";
    public final static String CODE_TEAM_LIST = "TEAM_LIST";
    public final static String CODE_ACTIVITY_LIST = "ACTIVITY_LIST";
    public final static String CODE_RELOCATION_LIST = "RELOCATION_LIST";
    public final static String CODE_CONTACT_LIST = "CONTACT_LIST";
    public final static String CODE_AUDIT_TRAIL = "AUDIT_TRAIL";
    public final static String CODE_IPHONE_MANIFEST_URL = "IPHONE_MANIFEST_URL";
    public final static String CODE_APP_VERSION = "APP_VERSION";
    public final static String CODE_DEVICE_DATA_DATE = "DEVICE_DATA_DATE";
    public final static String CODE_DEVICE_NOTIFICATIONS_REGISTER = "DEVICE_NOTIFICATIONS_REGISTER";
    public final static String CODE_MESSAGE_TEMPLATE_LIST = "MESSAGE_TEMPLATE_LIST";
    public final static String CODE_PROCEDURE_LIST = "PROCEDURE_LIST";
    public final static String CODE_LOCATE_MY_TEAM_PROFILE_LIST = "LOCATE_MY_TEAM_PROFILE_LIST";
    public final static String CODE_IOS_MANIFEST_PLIST_URL = "IOS_MANIFEST_PLIST_URL";
    public final static String CODE_MY_ALERT_BUTTON = "MY_ALERT_BUTTON";
    public final static String CODE_HOME_SCREEN_CONTENT = "HOME_SCREEN_CONTENT";
    public final static String CODE_THIRD_PARTY_CONTACTS = "THIRD_PARTY_CONTACTS";
    public final static String CODE_HOME_SCREEN_CONTENT_INTERNAL_CONTACTS = "INTERNAL_CONTACTS";
    public final static String CODE_OFFICE_LOCATION_LIST = "OFFICE_LOCATION_LIST";

    private String code;
    private String url;

    /**
     * There is no null check here: a null node goes straight to setSystemProperties and NodeUtils.
     * When the method returns normally, the result is always a new Module, never null.
     */
    public static Module getInstance(Node node) throws RepositoryException {
        Module module = new Module();
        setSystemProperties(node, module);
        module.setCode(NodeUtils.getString(node, "code"));
        module.setUrl(NodeUtils.getString(node, "url"));
        return module;
    }

    /**
     * Writes only code and url; inherited system properties are not set on the node here.
     */
    public static void copyPropertiesToNode(Module module, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("code"), module.getCode());
        node.setProperty(NodeUtils.getName("url"), module.getUrl());
    }

    @Override
    @JsonIgnore
    public String getId() {
        return this.id;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }
}
