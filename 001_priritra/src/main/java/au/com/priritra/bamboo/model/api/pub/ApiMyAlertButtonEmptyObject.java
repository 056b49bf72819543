/*
 * Subclass of ApiMyAlertButton with its own ignore list, which adds enabled, success and activated
 * to the properties the alert button mix-in drops.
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
	"added",
	"enabled", 
	"success",
	"activated"
})
public class ApiMyAlertButtonEmptyObject extends ApiMyAlertButton {

}
