package au.com.priritra.bamboo.model.api.admin;

/**
 * Types of bulk send
 */
public enum BulkSend {
    /**
     * valueOf matches these exact, case-sensitive names, so renaming a constant changes the
     * accepted text.
     */
    REG_SMS, REG_EMAIL, INSTALL_SMS, INSTALL_EMAIL, SEND_MESSAGE, SEND_SMS
}
