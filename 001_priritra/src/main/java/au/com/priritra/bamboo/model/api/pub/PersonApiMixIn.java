/*
 * Jackson mix-in that keeps the listed properties, secureToken and loginAttempts among them, out
 * of its target's JSON, both ways.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"lastModified", "createdDatetime", "lastModifiedDatetime", "added", "sortOrder",
        "dataGroups", "consoleGroups", "createdBy", "secureToken", "action", "loginAttempts", "timeZoneId",
        "lastLoggedIn"})
public abstract class PersonApiMixIn {

}
