/*
 * Jackson mix-in that ignores sortOrder, added and the timestamp properties of its target class.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	"lastModified",
	"createdDatetime",
	"lastModifiedDatetime",
	"added",
	"sortOrder"	 
})
public abstract class EmergencyContactMixIn {

}
