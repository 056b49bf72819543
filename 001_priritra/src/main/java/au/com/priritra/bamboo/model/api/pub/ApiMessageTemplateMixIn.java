/*
 * Jackson mix-in that ignores sortOrder, added and the timestamp properties of its target class.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"sortOrder",
	"lastModified"
})
public abstract class ApiMessageTemplateMixIn {

}
