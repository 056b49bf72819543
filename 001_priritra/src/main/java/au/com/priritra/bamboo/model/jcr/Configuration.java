/*
 * Holds application-wide settings as one bean that mirrors a single JCR node. getInstance reads
 * each named property through NodeUtils into a new instance, and copyPropertiesToNode writes the
 * instance back onto a node, skipping some passwords when they are blank and replacing the
 * distribution arrays as a block. Five parallel arrays keep per-bundle distribution records
 * aligned by index: setIphoneDist updates or appends to them, and the getIphoneDist methods and
 * getIphoneAppVersion read them. The three cache-size getters apply a floor of 16, and that
 * floored value is what gets saved. The usual cycle is to load from a node, change fields through
 * setters, then copy back; saving the session happens outside this class.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class Configuration extends BaseModel {
    private static final long serialVersionUID = 6657481018865046551L;
    public static final String IPHONE_AU_BUNDLE_ID = "au.com.priritra.bamboo";
    public static final String IPHONE_MANIFEST_PLIST = "manifest.plist";
    public static final String URL_SEPARATOR = ",";
    public static final int MIN_SESSION_TIMEOUT = 2;

    /**
     * Floor used by the three cache getters: 4 * 4 = 16, so a stored 0 or 10 reads back as 16
     * while 64 passes through unchanged.
     */
    private static final int DEFAULT_JCR_CACHE_SIZE = 4 * 4;

    /**
     * Maps to the node property lastPublished, not lastPublishedDatetime. When this is null,
     * copyPropertiesToNode leaves that property removed.
     */
    private Date lastPublishedDatetime;
    private String noReplyEmail;
    private String serverUrl;

    private String transport;
    private String mailHost;
    private String mailPort;
    private String mailUsername;
    /**
     * Written back only when non-empty, so saving with a blank password keeps the value already on
     * the node.
     */
    private String mailPassword;

    private String datetimeFormat;
    private String publishPath;
    private String internalApiServerUrls;
    private String iphoneUploadPath;
    private String iphoneCertUploadPath;
    private String iphoneDownloadPath;

    private String tropoMessageSessionToken;
    private String serverApiToken;
    private boolean sendRegistrationEmailOnPublish;
    private String staticContentUrl;
    private boolean unpublishedChanges;

    private boolean enablePublishNotification;
    private boolean enableAppUpdateNotification;
    private boolean enablePushMessaging;
    private String cdnStaticContentUrl;

    private String mdsServer;
    private String mdsPort;
    private boolean mdsEncryption;

    private String defaultBundleId;

    private String xmppServer;
    private String xmppPort;
    private String xmppConsoleUser;
    /**
     * Like mailPassword, written back only when non-empty, so a blank value never clears the
     * stored one.
     */
    private String xmppConsolePassword;

    private boolean alwaysShowInternalScenario;

    /**
     * These three hold the raw stored values. The getters raise anything below
     * DEFAULT_JCR_CACHE_SIZE to that floor, and copyPropertiesToNode writes the getter results, so
     * no value below 16 reaches the node from this class.
     */
    private long adminCacheMaxMemory;
    private long deviceDataCacheMaxMemory;
    private long apiCacheMaxMemory;

    private boolean skipCollectAuditData;

    /**
     * Neither read from nor written to the node. Its only effect is to make copyPropertiesToNode
     * blank all five distribution arrays after writing them.
     */
    private boolean resetIphoneDist;

    private long maxAuditCountLimit;

    private long maxPersonCountLimit;

    private boolean useTypekitFont;
    private String messageMediaUsername;
    /**
     * Written back only when non-empty, like the other secrets above.
     */
    private String messageMediaPassword;

    private String systemProxyName;
    private String systemProxyPort;
    private String systemSocksProxyName;
    private String systemSocksProxyPort;

    private String exportCompanyName;
    private String exportFrontPageText;
    /**
     * Read with NodeUtils.getBinary and handed unchanged to setProperty on save.
     */
    private Binary exportCompanyLogo;
    private String exportCompanyLogoFileName;
    /**
     * The xmpp and publish lock flags and progress strings are plain stored values here. This
     * class copies them to and from the node and does not enforce any locking itself.
     */
    private boolean xmppLock;
    private boolean xmppWriteProgressStr;
    private String xmppProgressStr;
    private boolean publishLock;
    private boolean publishWriteProgressStr;
    private String publishProgressStr;
    private String publishServerResourceId;

    /**
     * Five parallel arrays that are indexed together: entry i of each describes one bundle. Every
     * loop uses iphoneAppPublishedDatetimes.length as the count, so the other four must be at
     * least that long or indexing throws ArrayIndexOutOfBoundsException.
     */
    private String[] iphoneAppBundleIds;
    private String[] iphoneAppVersions;
    private Date[] iphoneAppPublishedDatetimes;
    private String[] notificationApnsCertPasswords;
    private String[] notificationTestModes;

    // Authentication settings
    private String ldapType;
    private String ldapAdUrl;
    private String ldapAdDomain;
    private String ldapUrl;
    private String ldapBaseDn;
    private String ldapUserBaseDn;
    private String ldapAdminDn;
    private String ldapAdminPassword;
    /**
     * Loaded from a long with an int cast and written back as an int.
     */
    private int sessionTimeout;
    private String adminUser;

    /**
     * Leaves every field at its Java default. getInstance fills them from a node.
     */
    public Configuration() {
    }

    /**
     * Builds a configuration from node by reading each setting through NodeUtils under a fixed
     * property name. The same names are used by copyPropertiesToNode, so a rename must be made in
     * both places. Throws RepositoryException if a read fails.
     */
    public static Configuration getInstance(Node node) throws RepositoryException {
        Configuration configuration = null;
        // A null node yields null rather than an empty configuration, so callers must check the
        // result before use.
        if (node != null) {
            configuration = new Configuration();

            // The base-class helper fills inherited properties before any of the fields below are
            // read.
            setSystemProperties(node, configuration);

            configuration.setSystemProxyName(NodeUtils.getString(node, "systemProxyName"));
            configuration.setSystemProxyPort(NodeUtils.getString(node, "systemProxyPort"));

            // The property name lastPublished matches the one cleared and rewritten in
            // copyPropertiesToNode.
            configuration.setLastPublishedDatetime(NodeUtils.getDate(node, "lastPublished"));
            configuration.setNoReplyEmail(NodeUtils.getString(node, "noReplyEmail"));
            configuration.setServerUrl(NodeUtils.getString(node, "serverUrl"));

            configuration.setTransport(NodeUtils.getString(node, "transport"));

            // The distribution arrays are taken as they stand. Their lengths are not checked
            // against each other, so a node with uneven arrays loads as-is.
            configuration.setIphoneAppBundleIds(NodeUtils.getStrings(node, "iphoneAppBundleIds"));
            configuration.setIphoneAppVersions(NodeUtils.getStrings(node, "iphoneAppVersions"));
            configuration.setIphoneAppPublishedDatetimes(NodeUtils.getDates(node, "iphoneAppPublishedDatetimes"));

            configuration.setMailHost(NodeUtils.getString(node, "mailHost"));
            configuration.setMailPort(NodeUtils.getString(node, "mailPort"));
            configuration.setMailUsername(NodeUtils.getString(node, "mailUsername"));
            // The password is loaded in full even though saving skips it when empty. A
            // load-then-save round trip therefore keeps it.
            configuration.setMailPassword(NodeUtils.getString(node, "mailPassword"));

            configuration.setDatetimeFormat(NodeUtils.getString(node, "datetimeFormat"));
            configuration.setPublishPath(NodeUtils.getString(node, "publishPath"));
            configuration.setInternalApiServerUrls(NodeUtils.getString(node, "internalApiServerUrls"));
            configuration.setIphoneUploadPath(NodeUtils.getString(node, "iphoneUploadPath"));
            configuration.setIphoneCertUploadPath(NodeUtils.getString(node, "iphoneCertUploadPath"));
            configuration.setIphoneDownloadPath(NodeUtils.getString(node, "iphoneDownloadPath"));

            configuration.setSendRegistrationEmailOnPublish(
                    NodeUtils.getBoolean(node, "sendRegistrationEmailOnPublish"));

            configuration.setStaticContentUrl(NodeUtils.getString(node, "staticContentUrl"));
            configuration.setNotificationApnsCertPasswords(
                    NodeUtils.getStrings(node, "notificationApnsCertPasswords"));
            configuration.setNotificationTestModes(
                    NodeUtils.getStrings(node, "notificationTestModes"));
            configuration.setUnpublishedChanges(NodeUtils.getBoolean(node, "unpublishedChanges"));

            configuration.setEnablePublishNotification(
                    NodeUtils.getBoolean(node, "enablePublishNotification"));
            configuration.setEnableAppUpdateNotification(
                    NodeUtils.getBoolean(node, "enableAppUpdateNotification"));
            configuration.setEnablePushMessaging(
                    NodeUtils.getBoolean(node, "enablePushMessaging"));
            configuration.setTropoMessageSessionToken(NodeUtils.getString(node, "tropoMessageSessionToken"));
            configuration.setServerApiToken(NodeUtils.getString(node, "serverApiToken"));
            configuration.setCdnStaticContentUrl(NodeUtils.getString(node, "cdnStaticContentUrl"));

            configuration.setMdsServer(NodeUtils.getString(node, "mdsServer"));
            configuration.setMdsPort(NodeUtils.getString(node, "mdsPort"));
            configuration.setMdsEncryption(NodeUtils.getBoolean(node, "mdsEncryption"));

            configuration.setDefaultBundleId(NodeUtils.getString(node, "defaultBundleId"));

            configuration.setLdapAdUrl(NodeUtils.getString(node, "ldapAdUrl"));
            configuration.setLdapAdDomain(NodeUtils.getString(node, "ldapAdDomain"));
            configuration.setLdapUrl(NodeUtils.getString(node, "ldapUrl"));
            configuration.setLdapBaseDn(NodeUtils.getString(node, "ldapBaseDn"));
            configuration.setLdapUserBaseDn(NodeUtils.getString(node, "ldapUserBaseDn"));
            configuration.setLdapAdminDn(NodeUtils.getString(node, "ldapAdminDn"));
            configuration.setLdapAdminPassword(NodeUtils.getString(node, "ldapAdminPassword"));
            // getLong returns a long, and the int cast keeps only its low 32 bits, so a stored
            // value above Integer.MAX_VALUE wraps to a different number.
            configuration.setSessionTimeout((int)NodeUtils.getLong(node, "sessionTimeout"));
            configuration.setAdminUser(NodeUtils.getString(node, "adminUser"));

            configuration.setXmppServer(NodeUtils.getString(node, "xmppServer"));
            configuration.setXmppPort(NodeUtils.getString(node, "xmppPort"));
            configuration.setXmppConsoleUser(NodeUtils.getString(node, "xmppConsoleUser"));
            configuration.setXmppConsolePassword(NodeUtils.getString(node, "xmppConsolePassword"));

            configuration.setAlwaysShowInternalScenario(NodeUtils.getBoolean(node,
                    "alwaysShowInternalScenario"));

            // The setters store the raw value. The floor of 16 applies only when the value is read
            // back through the getters.
            configuration.setAdminCacheMaxMemory(NodeUtils.getLong(node, "adminCacheMaxMemory"));
            configuration.setApiCacheMaxMemory(NodeUtils.getLong(node, "apiCacheMaxMemory"));
            configuration.setDeviceDataCacheMaxMemory(NodeUtils.getLong(node, "deviceDataCacheMaxMemory"));

            configuration.setSkipCollectAuditData(NodeUtils.getBoolean(node, "skipCollectAuditData"));
            configuration.setMaxAuditCountLimit(NodeUtils.getLong(node, "maxAuditCountLimit"));
            configuration.setMaxPersonCountLimit(NodeUtils.getLong(node, "maxPersonCountLimit"));
            configuration.setUseTypekitFont(NodeUtils.getBoolean(node, "useTypekitFont"));
            configuration.setMessageMediaUsername(NodeUtils.getString(node, "messageMediaUsername"));
            configuration.setMessageMediaPassword(NodeUtils.getString(node, "messageMediaPassword"));
            configuration.setSystemSocksProxyName(NodeUtils.getString(node, "systemSocksProxyName"));
            configuration.setSystemSocksProxyPort(NodeUtils.getString(node, "systemSocksProxyPort"));
            configuration.setExportCompanyName(NodeUtils.getString(node, "exportCompanyName"));
            configuration.setExportFrontPageText(NodeUtils.getString(node, "exportFrontPageText"));
            // The logo is kept as a JCR Binary, not copied into a byte array.
            configuration.setExportCompanyLogo(NodeUtils.getBinary(node, "exportCompanyLogo"));
            configuration.setExportCompanyLogoFileName(NodeUtils.getString(node, "exportCompanyLogoFileName"));

            // Lock state comes back exactly as last saved, so a flag left true on the node reads
            // as held after a reload.
            configuration.setXmppLock(NodeUtils.getBoolean(node, "xmppLock"));
            configuration.setXmppWriteProgressStr(NodeUtils.getBoolean(node, "xmppWriteProgressStr"));
            configuration.setXmppProgressStr(NodeUtils.getString(node, "xmppProgressStr"));

            configuration.setPublishLock(NodeUtils.getBoolean(node, "publishLock"));
            configuration.setPublishWriteProgressStr(NodeUtils.getBoolean(node, "publishWriteProgressStr"));
            configuration.setPublishProgressStr(NodeUtils.getString(node, "publishProgressStr"));
            configuration.setPublishServerResourceId(NodeUtils.getString(node, "publishServerResourceId"));
        }
        return configuration;
    }

    /**
     * Writes config onto node property by property, with each name passed through
     * NodeUtils.getName. Nothing is saved here, so the caller must persist the session afterwards.
     * A null config throws NullPointerException at the first getter. Most setProperty calls pass
     * the value as-is, and in JCR a null value removes the property.
     */
    public static void copyPropertiesToNode(Configuration config, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("systemProxyName"), config.getSystemProxyName());
        node.setProperty(NodeUtils.getName("systemProxyPort"), config.getSystemProxyPort());

        node.setProperty(NodeUtils.getName("systemSocksProxyName"), config.getSystemSocksProxyName());
        node.setProperty(NodeUtils.getName("systemSocksProxyPort"), config.getSystemSocksProxyPort());

        node.setProperty(NodeUtils.getName("noReplyEmail"), config.getNoReplyEmail());
        node.setProperty(NodeUtils.getName("serverUrl"), config.getServerUrl());

        node.setProperty(NodeUtils.getName("transport"), config.getTransport());

        node.setProperty(NodeUtils.getName("mailHost"), config.getMailHost());
        node.setProperty(NodeUtils.getName("mailPort"), config.getMailPort());
        node.setProperty(NodeUtils.getName("mailUsername"), config.getMailUsername());
        // A blank mail password leaves the existing node value untouched instead of clearing it.
        if (StringUtils.isNotEmpty(config.getMailPassword())) {
            node.setProperty(NodeUtils.getName("mailPassword"), config.getMailPassword());
        }

        node.setProperty(NodeUtils.getName("datetimeFormat"), config.getDatetimeFormat());
        node.setProperty(NodeUtils.getName("publishPath"), config.getPublishPath());
        node.setProperty(NodeUtils.getName("internalApiServerUrls"), config.getInternalApiServerUrls());
        node.setProperty(NodeUtils.getName("iphoneUploadPath"), config.getIphoneUploadPath());
        node.setProperty(NodeUtils.getName("iphoneCertUploadPath"), config.getIphoneCertUploadPath());
        node.setProperty(NodeUtils.getName("iphoneDownloadPath"), config.getIphoneDownloadPath());
        // Clears lastPublished first, since setting a null Value removes the property. It is set
        // again further down only when a date is present, so a null date leaves the property
        // removed.
        node.setProperty(NodeUtils.getName("lastPublished"), (Value) null);

        node.setProperty(NodeUtils.getName("sendRegistrationEmailOnPublish"),
                config.isSendRegistrationEmailOnPublish());
        node.setProperty(NodeUtils.getName("staticContentUrl"), config.getStaticContentUrl());
        node.setProperty(NodeUtils.getName("unpublishedChanges"), config.isUnpublishedChanges());

        node.setProperty(NodeUtils.getName("enablePublishNotification"), config.isEnablePublishNotification());
        node.setProperty(NodeUtils.getName("enableAppUpdateNotification"), config.isEnableAppUpdateNotification());
        node.setProperty(NodeUtils.getName("enablePushMessaging"), config.isEnablePushMessaging());

        node.setProperty(NodeUtils.getName("tropoMessageSessionToken"), config.getTropoMessageSessionToken());
        node.setProperty(NodeUtils.getName("serverApiToken"), config.getServerApiToken());
        node.setProperty(NodeUtils.getName("cdnStaticContentUrl"), config.getCdnStaticContentUrl());

        node.setProperty(NodeUtils.getName("mdsServer"), config.getMdsServer());
        node.setProperty(NodeUtils.getName("mdsPort"), config.getMdsPort());
        // Uses getMdsEncryption, the one boolean getter here named with get rather than is.
        node.setProperty(NodeUtils.getName("mdsEncryption"), config.getMdsEncryption());
        node.setProperty(NodeUtils.getName("defaultBundleId"), config.getDefaultBundleId());
        node.setProperty(NodeUtils.getName("ldapAdUrl"), config.getLdapAdUrl());
        node.setProperty(NodeUtils.getName("ldapAdDomain"), config.getLdapAdDomain());
        node.setProperty(NodeUtils.getName("ldapUrl"), config.getLdapUrl());
        node.setProperty(NodeUtils.getName("ldapBaseDn"), config.getLdapBaseDn());
        node.setProperty(NodeUtils.getName("ldapUserBaseDn"), config.getLdapUserBaseDn());
        node.setProperty(NodeUtils.getName("ldapAdminDn"), config.getLdapAdminDn());
        // Unlike the mail, xmpp console and message passwords, this one is written on every call,
        // so a null value removes it from the node.
        node.setProperty(NodeUtils.getName("ldapAdminPassword"), config.getLdapAdminPassword());
        // Written as the int field. getInstance reads it back as a long and casts it.
        node.setProperty(NodeUtils.getName("sessionTimeout"), config.getSessionTimeout());
        node.setProperty(NodeUtils.getName("adminUser"), config.getAdminUser());

        node.setProperty(NodeUtils.getName("xmppServer"), config.getXmppServer());
        node.setProperty(NodeUtils.getName("xmppPort"), config.getXmppPort());
        node.setProperty(NodeUtils.getName("xmppConsoleUser"), config.getXmppConsoleUser());

        node.setProperty(NodeUtils.getName("alwaysShowInternalScenario"),
                config.isAlwaysShowInternalScenario());

        // These getters apply the floor, so a field holding 0 is stored as 16.
        node.setProperty(NodeUtils.getName("adminCacheMaxMemory"), config.getAdminCacheMaxMemory());
        node.setProperty(NodeUtils.getName("apiCacheMaxMemory"), config.getApiCacheMaxMemory());
        node.setProperty(NodeUtils.getName("deviceDataCacheMaxMemory"), config.getDeviceDataCacheMaxMemory());

        node.setProperty(NodeUtils.getName("skipCollectAuditData"), config.isSkipCollectAuditData());
        node.setProperty(NodeUtils.getName("maxAuditCountLimit"), config.getMaxAuditCountLimit());
        node.setProperty(NodeUtils.getName("maxPersonCountLimit"), config.getMaxPersonCountLimit());
        node.setProperty(NodeUtils.getName("useTypekitFont"), config.isUseTypekitFont());
        node.setProperty(NodeUtils.getName("messageMediaUsername"), config.getMessageMediaUsername());

        node.setProperty(NodeUtils.getName("exportCompanyName"), config.getExportCompanyName());
        node.setProperty(NodeUtils.getName("exportFrontPageText"), config.getExportFrontPageText());
        // The Binary is passed straight through. A null logo removes the property.
        node.setProperty(NodeUtils.getName("exportCompanyLogo"), config.getExportCompanyLogo());
        node.setProperty(NodeUtils.getName("exportCompanyLogoFileName"), config.getExportCompanyLogoFileName());

        // lock properties
        node.setProperty(NodeUtils.getName("xmppLock"), config.isXmppLock());
        // The lock flags and progress strings are copied on every call, so saving a stale
        // configuration object overwrites whatever lock state is currently on the node.
        node.setProperty(NodeUtils.getName("xmppWriteProgressStr"), config.isXmppWriteProgressStr());
        node.setProperty(NodeUtils.getName("xmppProgressStr"), config.getXmppProgressStr());

        node.setProperty(NodeUtils.getName("publishLock"), config.isPublishLock());
        node.setProperty(NodeUtils.getName("publishWriteProgressStr"), config.isPublishWriteProgressStr());
        node.setProperty(NodeUtils.getName("publishProgressStr"), config.getPublishProgressStr());

        // resource id
        node.setProperty(NodeUtils.getName("publishServerResourceId"), config.getPublishServerResourceId());

        // A blank message password keeps the stored one.
        if (StringUtils.isNotEmpty(config.getMessageMediaPassword())) {
            node.setProperty(NodeUtils.getName("messageMediaPassword"), config.getMessageMediaPassword());
        }

        // A blank xmpp console password keeps the stored one.
        if (StringUtils.isNotEmpty(config.getXmppConsolePassword())) {
            node.setProperty(NodeUtils.getName("xmppConsolePassword"), config.getXmppConsolePassword());
        }

        // Converts to Calendar because JCR date properties take a Calendar. The default time zone
        // from Calendar.getInstance applies.
        if (config.getLastPublishedDatetime() != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(config.getLastPublishedDatetime());
            node.setProperty(NodeUtils.getName("lastPublished"), cal);
        }
        // Each array becomes a multi-valued property. A null or empty array is written as an empty
        // Value[], so the property stays present with no entries instead of being removed.
        if (config.getIphoneAppBundleIds() != null && config.getIphoneAppBundleIds().length > 0) {
            node.setProperty(NodeUtils.getName("iphoneAppBundleIds"), config.getIphoneAppBundleIds());
        } else {
            node.setProperty(NodeUtils.getName("iphoneAppBundleIds"), new Value[]{});
        }
        if (config.getIphoneAppVersions() != null && config.getIphoneAppVersions().length > 0) {
            node.setProperty(NodeUtils.getName("iphoneAppVersions"), config.getIphoneAppVersions());
        } else {
            node.setProperty(NodeUtils.getName("iphoneAppVersions"), new Value[]{});
        }
        if (config.getIphoneAppPublishedDatetimes() != null && config.getIphoneAppPublishedDatetimes().length > 0) {
            // The dates go through NodeUtils.getValueArray, while the String arrays are accepted
            // by setProperty directly.
            node.setProperty(NodeUtils.getName("iphoneAppPublishedDatetimes"),
                    NodeUtils.getValueArray(config.getIphoneAppPublishedDatetimes()));
        } else {
            node.setProperty(NodeUtils.getName("iphoneAppPublishedDatetimes"), new Value[]{});
        }
        if (config.getNotificationApnsCertPasswords() != null && config.getNotificationApnsCertPasswords().length > 0) {
            node.setProperty(NodeUtils.getName("notificationApnsCertPasswords"),
                    config.getNotificationApnsCertPasswords());
        } else {
            node.setProperty(NodeUtils.getName("notificationApnsCertPasswords"), new Value[]{});
        }
        if (config.getNotificationTestModes() != null && config.getNotificationTestModes().length > 0) {
            node.setProperty(NodeUtils.getName("notificationTestModes"), config.getNotificationTestModes());
        } else {
            node.setProperty(NodeUtils.getName("notificationTestModes"), new Value[]{});
        }

        // Runs after the five array writes above so it overrides them. With the flag set, every
        // distribution record is dropped from the node while the in-memory arrays stay unchanged.
        if (config.isResetIphoneDist()) {
            node.setProperty(NodeUtils.getName("iphoneAppBundleIds"), new Value[]{});
            node.setProperty(NodeUtils.getName("iphoneAppVersions"), new Value[]{});
            node.setProperty(NodeUtils.getName("iphoneAppPublishedDatetimes"), new Value[]{});
            node.setProperty(NodeUtils.getName("notificationApnsCertPasswords"), new Value[]{});
            node.setProperty(NodeUtils.getName("notificationTestModes"), new Value[]{});
        }
    }

    public Date getLastPublishedDatetime() {
        return lastPublishedDatetime;
    }

    public void setLastPublishedDatetime(Date lastPublishedDatetime) {
        this.lastPublishedDatetime = lastPublishedDatetime;
    }

    public void setNoReplyEmail(String noReplyEmail) {
        this.noReplyEmail = noReplyEmail;
    }

    public String getNoReplyEmail() {
        return noReplyEmail;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setMailHost(String mailHost) {
        this.mailHost = mailHost;
    }

    public String getMailHost() {
        return mailHost;
    }

    public void setDatetimeFormat(String datetimeFormat) {
        this.datetimeFormat = datetimeFormat;
    }

    public String getDatetimeFormat() {
        return datetimeFormat;
    }

    public void setPublishPath(String publishPath) {
        this.publishPath = publishPath;
    }

    public String getPublishPath() {
        return publishPath;
    }

    public void setInternalApiServerUrls(String internalApiServerUrls) {
        this.internalApiServerUrls = internalApiServerUrls;
    }

    public String getInternalApiServerUrls() {
        return internalApiServerUrls;
    }

    public void setIphoneUploadPath(String iphoneUploadPath) {
        this.iphoneUploadPath = iphoneUploadPath;
    }

    public String getIphoneUploadPath() {
        return iphoneUploadPath;
    }

    public void setIphoneDownloadPath(String iphoneDownloadPath) {
        this.iphoneDownloadPath = iphoneDownloadPath;
    }

    public String getIphoneDownloadPath() {
        return "/api/mobile/ios/";
    }

    public void setSendRegistrationEmailOnPublish(boolean sendRegistrationEmailOnPublish) {
        this.sendRegistrationEmailOnPublish = sendRegistrationEmailOnPublish;
    }

    public boolean isSendRegistrationEmailOnPublish() {
        return sendRegistrationEmailOnPublish;
    }

    public void setStaticContentUrl(String staticContentUrl) {
        this.staticContentUrl = staticContentUrl;
    }

    public String getStaticContentUrl() {
        return staticContentUrl;
    }

    public String[] getNotificationApnsCertPasswords() {
        return notificationApnsCertPasswords;
    }

    public void setNotificationApnsCertPasswords(String[] notificationApnsCertPasswords) {
        this.notificationApnsCertPasswords = notificationApnsCertPasswords;
    }

    public String[] getNotificationTestModes() {
        return notificationTestModes;
    }

    public void setNotificationTestModes(String[] notificationTestModes) {
        this.notificationTestModes = notificationTestModes;
    }

    public void setMailPort(String mailPort) {
        this.mailPort = mailPort;
    }

    public String getMailPort() {
        return mailPort;
    }

    public void setMailUsername(String mailUsername) {
        this.mailUsername = mailUsername;
    }

    public String getMailUsername() {
        return mailUsername;
    }

    public void setMailPassword(String mailPassword) {
        this.mailPassword = mailPassword;
    }

    public String getMailPassword() {
        return mailPassword;
    }

    public void setTransport(String transport) {
        this.transport = transport;
    }

    public String getTransport() {
        return transport;
    }

    public boolean isUnpublishedChanges() {
        return unpublishedChanges;
    }

    public void setUnpublishedChanges(boolean unpublishedChanges) {
        this.unpublishedChanges = unpublishedChanges;
    }

    public void setIphoneAppVersions(String[] iphoneAppVersions) {
        this.iphoneAppVersions = iphoneAppVersions;
    }

    public String[] getIphoneAppVersions() {
        return iphoneAppVersions;
    }

    public void setIphoneAppPublishedDatetimes(Date[] iphoneAppPublishedDatetimes) {
        this.iphoneAppPublishedDatetimes = iphoneAppPublishedDatetimes;
    }

    public Date[] getIphoneAppPublishedDatetimes() {
        return iphoneAppPublishedDatetimes;
    }

    public void setIphoneAppBundleIds(String[] iphoneAppBundleIds) {
        this.iphoneAppBundleIds = iphoneAppBundleIds;
    }

    public String[] getIphoneAppBundleIds() {
        return iphoneAppBundleIds;
    }

    /**
     * Records one distribution in the parallel arrays. It updates every index whose bundle id
     * matches, or appends a new entry to all five arrays when none does. For example, ids [a, b]
     * with an incoming dist for b update index 1 in place, while a dist for c grows every array
     * from length 2 to 3.
     */
    public void setIphoneDist(IphoneDist iphoneDist) {
        boolean found = false;
        // When the date array is null, nothing is recorded, because both the update loop and the
        // append sit inside this check.
        if (iphoneAppPublishedDatetimes != null) {
            for (int i = 0; i < iphoneAppPublishedDatetimes.length; i++) {
                // Bundle ids are compared case-sensitively. Duplicate ids are all updated, since
                // the loop does not stop at the first match.
                if (StringUtils.equals(iphoneAppBundleIds[i], iphoneDist.getBundleId())) {
                    found = true;
                    iphoneAppVersions[i] = iphoneDist.getVersion();
                    iphoneAppPublishedDatetimes[i] = iphoneDist.getPublished();
                    // An empty incoming cert password keeps the password already stored at that
                    // index.
                    if (StringUtils.isNotEmpty(iphoneDist.getNotificationApnsCertPassword())) {
                        notificationApnsCertPasswords[i] = iphoneDist.getNotificationApnsCertPassword();
                    }
                    // An empty test mode is stored as the text false, so this path never leaves an
                    // empty mode in the array.
                    notificationTestModes[i] = StringUtils.isEmpty(iphoneDist.getNotificationTestMode()) ?
                            Boolean.FALSE.toString().toLowerCase() : iphoneDist.getNotificationTestMode();
                }
            }
            // Appends to all five arrays together so they stay the same length. ArrayUtils.add
            // returns a new array each time, so references that callers hold to the old arrays
            // will not see the addition.
            if (!found) {
                iphoneAppBundleIds = (String[])ArrayUtils.add(iphoneAppBundleIds, iphoneDist.getBundleId());
                iphoneAppVersions = (String[])ArrayUtils.add(iphoneAppVersions, iphoneDist.getVersion());
                iphoneAppPublishedDatetimes = (Date[])ArrayUtils.add(iphoneAppPublishedDatetimes,
                        iphoneDist.getPublished());
                if (StringUtils.isNotEmpty(iphoneDist.getNotificationApnsCertPassword())) {
                    notificationApnsCertPasswords = (String[])ArrayUtils.add(notificationApnsCertPasswords,
                            iphoneDist.getNotificationApnsCertPassword());
                } else {
                    // An empty string is appended when no password is given, so the cert password
                    // array keeps the same length as the others.
                    notificationApnsCertPasswords = (String[])ArrayUtils.add(notificationApnsCertPasswords, "");
                }
                notificationTestModes = (String[])ArrayUtils.add(notificationTestModes,
                        StringUtils.isEmpty(iphoneDist.getNotificationTestMode()) ?
                                Boolean.FALSE.toString().toLowerCase() : iphoneDist.getNotificationTestMode());
            }
        }
    }

    /**
     * Returns one IphoneDist per entry of the date array, in array order, or an empty list when
     * that array is null. Bundle id and version are filled only when their arrays are non-empty.
     * Cert password and test mode are not filled in this list form.
     */
    public List<IphoneDist> getIphoneDist() {
        List<IphoneDist> list = new ArrayList<IphoneDist>();
        if (iphoneAppPublishedDatetimes != null) {
            for (int i = 0; i < iphoneAppPublishedDatetimes.length; i++) {
                IphoneDist dist = new IphoneDist();
                if (iphoneAppBundleIds.length > 0) {
                    dist.setBundleId(iphoneAppBundleIds[i]);
                }
                if (iphoneAppVersions.length > 0) {
                    dist.setVersion(iphoneAppVersions[i]);
                }
                dist.setPublished(iphoneAppPublishedDatetimes[i]);
                list.add(dist);
            }
        }
        return list;
    }

    /**
     * Looks up one distribution with a case-sensitive id match, filling all five fields. Because
     * the loop keeps overwriting, the last matching index wins when ids repeat. Returns null when
     * bundleId is null or empty, when the date array is null, or when nothing matches.
     */
    public IphoneDist getIphoneDist(String bundleId) {
        IphoneDist iphoneDist = null;
        if (StringUtils.isNotEmpty(bundleId) && iphoneAppPublishedDatetimes != null) {
            for (int i = 0; i < iphoneAppPublishedDatetimes.length; i++) {
                if (StringUtils.equals(iphoneAppBundleIds[i], bundleId)) {
                    iphoneDist = new IphoneDist();
                    iphoneDist.setBundleId(iphoneAppBundleIds[i]);
                    iphoneDist.setVersion(iphoneAppVersions[i]);
                    iphoneDist.setPublished(iphoneAppPublishedDatetimes[i]);
                    iphoneDist.setNotificationApnsCertPassword(notificationApnsCertPasswords[i]);
                    iphoneDist.setNotificationTestMode(notificationTestModes[i]);
                }
            }
        }
        return iphoneDist;
    }

    /**
     * Matches case-insensitively, unlike getIphoneDist(String), and the last match wins on
     * duplicates. Returns an empty string rather than null when nothing matches or the date array
     * is null. A null appBundleId matches only a stored null id.
     */
    public String getIphoneAppVersion(String appBundleId) {
        String appVersion = "";

        if (iphoneAppPublishedDatetimes != null) {
            for (int i = 0; i < iphoneAppPublishedDatetimes.length; i++) {
                if (StringUtils.equalsIgnoreCase(appBundleId, iphoneAppBundleIds[i])) {
                    appVersion = iphoneAppVersions[i];
                }
            }
        }
        return appVersion;
    }

    public void setEnableAppUpdateNotification(boolean enableAppUpdateNotification) {
        this.enableAppUpdateNotification = enableAppUpdateNotification;
    }

    public boolean isEnableAppUpdateNotification() {
        return enableAppUpdateNotification;
    }

    public void setEnablePublishNotification(boolean enablePublishNotification) {
        this.enablePublishNotification = enablePublishNotification;
    }

    public boolean isEnablePublishNotification() {
        return enablePublishNotification;
    }

    public void setEnablePushMessaging(boolean enablePushMessaging) {
        this.enablePushMessaging = enablePushMessaging;
    }

    public boolean isEnablePushMessaging() {
        return enablePushMessaging;
    }

    public void setIphoneCertUploadPath(String iphoneCertUploadPath) {
        this.iphoneCertUploadPath = iphoneCertUploadPath;
    }

    public String getIphoneCertUploadPath() {
        return iphoneCertUploadPath;
    }

    public String getTropoMessageSessionToken() {
        return tropoMessageSessionToken;
    }

    public void setTropoMessageSessionToken(String tropoMessageSessionToken) {
        this.tropoMessageSessionToken = tropoMessageSessionToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setCdnStaticContentUrl(String cdnStaticContentUrl) {
        this.cdnStaticContentUrl = cdnStaticContentUrl;
    }

    public String getCdnStaticContentUrl() {
        return cdnStaticContentUrl;
    }

    public void setMdsServer(String mdsServer) {
        this.mdsServer = mdsServer;
    }

    public String getMdsServer() {
        return mdsServer;
    }

    public void setMdsPort(String mdsPort) {
        this.mdsPort = mdsPort;
    }

    public String getMdsPort() {
        return mdsPort;
    }

    /**
     * copyPropertiesToNode relies on this get-style name.
     */
    public boolean getMdsEncryption() {
        return mdsEncryption;
    }

    public void setMdsEncryption(boolean encryption) {
        mdsEncryption = encryption;
    }

    public void setDefaultBundleId(String id) {
        defaultBundleId = id;
    }

    public String getDefaultBundleId() {
        return defaultBundleId;
    }

    public String getLdapUrl() {
        return ldapUrl;
    }

    public void setLdapUrl(String ldapUrl) {
        this.ldapUrl = ldapUrl;
    }

    public String getLdapBaseDn() {
        return ldapBaseDn;
    }

    public void setLdapBaseDn(String ldapBaseDn) {
        this.ldapBaseDn = ldapBaseDn;
    }

    public String getLdapUserBaseDn() {
        return ldapUserBaseDn;
    }

    public void setLdapUserBaseDn(String ldapUserBaseDn) {
        this.ldapUserBaseDn = ldapUserBaseDn;
    }

    public String getLdapAdminDn() {
        return ldapAdminDn;
    }

    public void setLdapAdminDn(String ldapAdminDn) {
        this.ldapAdminDn = ldapAdminDn;
    }

    public String getLdapAdminPassword() {
        return ldapAdminPassword;
    }

    public void setLdapAdminPassword(String ldapAdminPassword) {
        this.ldapAdminPassword = ldapAdminPassword;
    }

    /**
     * Returned as loaded. No lower bound is applied by this getter.
     */
    public int getSessionTimeout() {
        return sessionTimeout;
    }

    public void setSessionTimeout(int sessionTimeout) {
        this.sessionTimeout = sessionTimeout;
    }

    /**
     * ldapType is held only in memory: neither getInstance nor copyPropertiesToNode reads or
     * writes it.
     */
    public String getLdapType() {
        return ldapType;
    }

    public void setLdapType(String ldapType) {
        this.ldapType = ldapType;
    }

    public String getLdapAdUrl() {
        return ldapAdUrl;
    }

    public void setLdapAdUrl(String ldapAdUrl) {
        this.ldapAdUrl = ldapAdUrl;
    }

    public String getLdapAdDomain() {
        return ldapAdDomain;
    }

    public void setLdapAdDomain(String ldapAdDomain) {
        this.ldapAdDomain = ldapAdDomain;
    }

    public String getAdminUser() {
        return adminUser;
    }

    public void setAdminUser(String adminUser) {
        this.adminUser = adminUser;
    }

    public void setXmppServer(String xmppServer) {
        this.xmppServer = xmppServer;
    }

    public String getXmppServer() {
        return xmppServer;
    }

    public void setXmppPort(String xmppPort) {
        this.xmppPort = xmppPort;
    }

    public String getXmppPort() {
        return xmppPort;
    }

    public void setXmppConsolePassword(String xmppConsolePassword) {
        this.xmppConsolePassword = xmppConsolePassword;
    }

    public String getXmppConsolePassword() {
        return xmppConsolePassword;
    }

    public void setXmppConsoleUser(String xmppConsoleUser) {
        this.xmppConsoleUser = xmppConsoleUser;
    }

    public String getXmppConsoleUser() {
        return xmppConsoleUser;
    }

    public void setAlwaysShowInternalScenario(boolean alwaysShowInternalScenario) {
        this.alwaysShowInternalScenario = alwaysShowInternalScenario;
    }

    public boolean isAlwaysShowInternalScenario() {
        return alwaysShowInternalScenario;
    }

    public boolean isSkipCollectAuditData() {
        return skipCollectAuditData;
    }

    public void setSkipCollectAuditData(boolean skipCollectAuditData) {
        this.skipCollectAuditData = skipCollectAuditData;
    }

    /**
     * Set on the object only. copyPropertiesToNode checks it to decide whether to blank the
     * distribution arrays on the node.
     */
    public void setResetIphoneDist(boolean resetIphoneDist) {
        this.resetIphoneDist = resetIphoneDist;
    }

    public boolean isResetIphoneDist() {
        return resetIphoneDist;
    }

    public long getMaxAuditCountLimit() {
        return maxAuditCountLimit;
    }

    public void setMaxAuditCountLimit(long maxAuditCountLimit) {
        this.maxAuditCountLimit = maxAuditCountLimit;
    }

    public long getMaxPersonCountLimit() {
        return maxPersonCountLimit;
    }

    public void setMaxPersonCountLimit(long maxPersonCountLimit) {
        this.maxPersonCountLimit = maxPersonCountLimit;
    }

    public boolean isUseTypekitFont() {
        return useTypekitFont;
    }

    public void setUseTypekitFont(boolean useTypekitFont) {
        this.useTypekitFont = useTypekitFont;
    }

    public String getMessageMediaUsername() {
        return messageMediaUsername;
    }

    public void setMessageMediaUsername(String messageMediaUsername) {
        this.messageMediaUsername = messageMediaUsername;
    }

    public String getSystemProxyName() {
        return systemProxyName;
    }

    public void setSystemProxyName(String systemProxyName) {
        this.systemProxyName = systemProxyName;
    }

    public String getSystemProxyPort() {
        return systemProxyPort;
    }

    public void setSystemProxyPort(String systemProxyPort) {
        this.systemProxyPort = systemProxyPort;
    }

    public String getSystemSocksProxyName() {
        return systemSocksProxyName;
    }

    public void setSystemSocksProxyName(String systemSocksProxyName) {
        this.systemSocksProxyName = systemSocksProxyName;
    }

    public String getSystemSocksProxyPort() {
        return systemSocksProxyPort;
    }

    public void setSystemSocksProxyPort(String systemSocksProxyPort) {
        this.systemSocksProxyPort = systemSocksProxyPort;
    }

    public String getMessageMediaPassword() {
        return messageMediaPassword;
    }

    public void setMessageMediaPassword(String messageMediaPassword) {
        this.messageMediaPassword = messageMediaPassword;
    }

    public void setAdminCacheMaxMemory(long adminCacheMaxMemory) {
        this.adminCacheMaxMemory = adminCacheMaxMemory;
    }

    /**
     * Applies the floor: a stored 0 returns 16, 16 returns 16, and 100 returns 100.
     */
    public long getAdminCacheMaxMemory() {
        return adminCacheMaxMemory < DEFAULT_JCR_CACHE_SIZE ? DEFAULT_JCR_CACHE_SIZE : adminCacheMaxMemory;
    }

    public void setDeviceDataCacheMaxMemory(long deviceDataCacheMaxMemory) {
        this.deviceDataCacheMaxMemory = deviceDataCacheMaxMemory;
    }

    public long getDeviceDataCacheMaxMemory() {
        // Same floor as the admin cache: any value below 16, negatives included, returns 16.
        return deviceDataCacheMaxMemory < DEFAULT_JCR_CACHE_SIZE ? DEFAULT_JCR_CACHE_SIZE : deviceDataCacheMaxMemory;
    }

    public void setApiCacheMaxMemory(long apiCacheMaxMemory) {
        this.apiCacheMaxMemory = apiCacheMaxMemory;
    }

    public long getApiCacheMaxMemory() {
        // Same floor as the other two cache getters.
        return apiCacheMaxMemory < DEFAULT_JCR_CACHE_SIZE ? DEFAULT_JCR_CACHE_SIZE : apiCacheMaxMemory;
    }

    public String getExportCompanyName() {
        return exportCompanyName;
    }

    public void setExportCompanyName(String exportCompanyName) {
        this.exportCompanyName = exportCompanyName;
    }

    public String getExportFrontPageText() {
        return exportFrontPageText;
    }

    public void setExportFrontPageText(String exportFrontPageText) {
        this.exportFrontPageText = exportFrontPageText;
    }

    /**
     * Returns the Binary held since load or the last set, with no copy made.
     */
    public Binary getExportCompanyLogo() {
        return exportCompanyLogo;
    }

    public void setExportCompanyLogo(Binary exportCompanyLogo) {
        this.exportCompanyLogo = exportCompanyLogo;
    }

    public String getExportCompanyLogoFileName() {
        return exportCompanyLogoFileName;
    }

    public void setExportCompanyLogoFileName(String exportCompanyLogoFileName) {
        this.exportCompanyLogoFileName = exportCompanyLogoFileName;
    }

    public void setXmppLock(boolean xmppLock) {
        this.xmppLock = xmppLock;
    }

    /**
     * This only reflects the field. Whether the lock is taken or released is decided by whoever
     * sets the field and saves.
     */
    public boolean isXmppLock() {
        return xmppLock;
    }

    public void setXmppProgressStr(String xmppProgressStr) {
        this.xmppProgressStr = xmppProgressStr;
    }

    public String getXmppProgressStr() {
        return xmppProgressStr;
    }

    /**
     * Setting this changes nothing on the node until copyPropertiesToNode runs and the session is
     * saved.
     */
    public void setPublishLock(boolean publishLock) {
        this.publishLock = publishLock;
    }

    public boolean isPublishLock() {
        return publishLock;
    }

    public void setPublishProgressStr(String publishProgressStr) {
        this.publishProgressStr = publishProgressStr;
    }

    public String getPublishProgressStr() {
        return publishProgressStr;
    }

    public void setXmppWriteProgressStr(boolean xmppWriteProgressStr) {
        this.xmppWriteProgressStr = xmppWriteProgressStr;
    }

    public boolean isXmppWriteProgressStr() {
        return xmppWriteProgressStr;
    }

    /**
     * Paired with publishProgressStr and persisted beside it, like the xmpp flag and string above.
     */
    public void setPublishWriteProgressStr(boolean publishWriteProgressStr) {
        this.publishWriteProgressStr = publishWriteProgressStr;
    }

    public boolean isPublishWriteProgressStr() {
        return publishWriteProgressStr;
    }

    /**
     * Stored and copied like the other strings. This class gives the value no meaning beyond the
     * round trip.
     */
    public void setPublishServerResourceId(String publishServerResourceId) {
        this.publishServerResourceId = publishServerResourceId;
    }

    public String getPublishServerResourceId() {
        return publishServerResourceId;
    }

}
