/*
 * Jackson mix-in that, once registered for a target class, ignores the timestamp properties, added
 * and scenarioId.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"lastModified",
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"scenarioId"
})
public abstract class ActivityCategoryMixIn {

}
