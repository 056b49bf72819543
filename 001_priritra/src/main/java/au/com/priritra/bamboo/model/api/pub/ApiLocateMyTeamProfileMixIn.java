/*
 * Jackson mix-in that ignores startTrackingAfterDays, trackHourStart, trackHourEnd, action,
 * dataGroups, sortOrder, added and the timestamp properties.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"createdDatetime",
	"lastModifiedDatetime",
	"dataGroups",
	"action",
	"startTrackingAfterDays",
	"trackHourStart",
	"trackHourEnd",	
	"lastModified",
	"sortOrder",	 	
	"added"
})
public abstract class ApiLocateMyTeamProfileMixIn {

}
