/*
 * Jackson mix-in that ignores createdBy, dataGroups, sortOrder, added and the timestamp
 * properties.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"lastModified",
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"sortOrder",
	"dataGroups",
	"createdBy"
})
public abstract class DepartmentApiMixIn {

}
