/*
 * Jackson mix-in with the ignore list of BaseModelMixIn plus sortOrder.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"id",
	"lastModified",
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"sortOrder"
})
public abstract class BaseModelWithoutSortOrderMixIn {

}
