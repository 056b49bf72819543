/*
 * Jackson mix-in that ignores the timestamp properties, added and activityCategoryId on its target
 * class.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"lastModified",
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"activityCategoryId"
})
public abstract class ActivityMixIn {

}
