package au.com.priritra.bamboo.model.jcr;

import java.util.Date;

/**
 * One iPhone app distribution as edited on the distribution pages. It is not a node of its own:
 * Configuration keeps its values in parallel arrays and IphoneIpa keeps the download settings.
 */
public class IphoneDist {
    private String bundleId;
    private String version;
    private Date published;
    private String notificationApnsCertPassword;
    /**
     * Held as text, "true" or "false"; Configuration stores an empty value as "false".
     */
    private String notificationTestMode;
    private boolean authenticateDownload;
    private String username;
    private String password;

    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }

    public String getBundleId() {
        return bundleId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    public void setPublished(Date published) {
        this.published = published;
    }

    public Date getPublished() {
        return published;
    }

    public void setNotificationApnsCertPassword(String notificationApnsCertPassword) {
        this.notificationApnsCertPassword = notificationApnsCertPassword;
    }

    public String getNotificationApnsCertPassword() {
        return notificationApnsCertPassword;
    }

    public void setNotificationTestMode(String notificationTestMode) {
        this.notificationTestMode = notificationTestMode;
    }

    public String getNotificationTestMode() {
        return notificationTestMode;
    }

    public void setAuthenticateDownload(boolean authenticateDownload) {
        this.authenticateDownload = authenticateDownload;
    }

    public boolean getAuthenticateDownload() {
        return authenticateDownload;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }
}
