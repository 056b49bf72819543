/*
 * Jackson mix-in that drops the login-related fields username, password, secureToken and
 * loginAttempts, along with the names, positions, items, consoleGroups and timestamps.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"username",
	"password",
	"items",
	"firstName",
	"lastName",
	"timeZoneId",
	"secureToken",
	"positions",
	"statusCode",	
	"lastLoggedIn",	
	"consoleGroups",
	"sortOrder",
	"loginAttempts"
})
public abstract class ApiPersonListMixIn {

}
