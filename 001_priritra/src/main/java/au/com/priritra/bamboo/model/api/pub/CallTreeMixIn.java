/*
 * Jackson mix-in that removes username, password, secureToken, statusCode, loginAttempts,
 * lastLoggedIn, positions, titleName, consoleGroups, dataGroups, action and the timestamps.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"lastModified",
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"positions",
	"secureToken",
	"sortOrder",
	"username",
	"password",
	"statusCode",
	"consoleGroups",
	"dataGroups",
	"timeZoneId",
	"titleName",
	"lastLoggedIn",	
	"loginAttempts",
	"action"
})
public abstract class CallTreeMixIn {

}
