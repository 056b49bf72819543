/*
 * Jackson mix-in that ignores locateMyTeamProfileId, sortOrder, added and the timestamp properties
 * of its target class.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"locateMyTeamProfileId",
	"lastModified",
	"sortOrder",	 	
	"added",
	"createdDatetime",
	"lastModifiedDatetime"
})
public abstract class ApiGeofenceMixIn {

}
