/*
 * Jackson mix-in that keeps credential, token, name, office and group properties out of JSON,
 * whether written or read.
 */
package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({ "createdDatetime", "lastModifiedDatetime", "added", "username", "password", "items", "firstName",
    "lastName", "timeZoneId", "secureToken", "positions", "statusCode", "lastLoggedIn", "consoleGroups", "sortOrder", "loginAttempts",
    "department", "office", "title", "dataGroups"})
public abstract class PersonListMixIn {

}
