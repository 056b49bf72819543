/*
 * Jackson mix-in that ignores category, categoryName, template, dataGroups, action, sortOrder,
 * added and the timestamps.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"lastModified",
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"category",
	"sortOrder",
	"template",
	"dataGroups",
	"categoryName",
	"action"
})
public abstract class ApiPlanMixIn {

}
