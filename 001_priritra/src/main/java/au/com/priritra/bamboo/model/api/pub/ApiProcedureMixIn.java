/*
 * Jackson mix-in that ignores dataGroups, action, sortOrder, added and the timestamp properties.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"sortOrder",
	"dataGroups",
	"lastModified",
	"action"
})
public abstract class ApiProcedureMixIn {

}
