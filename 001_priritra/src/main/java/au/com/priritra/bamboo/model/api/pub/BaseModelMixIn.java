/*
 * Jackson mix-in that hides id, added and the timestamp properties of its target class.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"id",
	"lastModified",
	"createdDatetime",
	"lastModifiedDatetime",
	"added"
})
public abstract class BaseModelMixIn {

}
