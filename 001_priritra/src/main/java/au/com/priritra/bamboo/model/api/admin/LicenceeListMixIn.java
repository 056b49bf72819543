/*
 * Jackson mix-in that keeps timestamp, device-connection, port and ordering properties out of
 * JSON, whether written or read.
 */
package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"createdDatetime", "lastModifiedDatetime", "added", "deviceLastAuditSynced", "deviceLastConnected",
    "eulaAccepted", "lastConnected", "notificationPort", "sortOrder", "locateMyTeamEnabledDate" })
public abstract class LicenceeListMixIn {

}
