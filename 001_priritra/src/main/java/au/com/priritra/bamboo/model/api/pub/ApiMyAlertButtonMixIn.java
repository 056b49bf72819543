/*
 * Jackson mix-in that ignores dataGroups, action, sortOrder, added and the timestamp properties.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"createdDatetime",
	"lastModifiedDatetime",
	"dataGroups",
	"action",
	"lastModified",
	"sortOrder",
	"added"
})
public abstract class ApiMyAlertButtonMixIn {

}
