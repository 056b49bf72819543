/*
 * Jackson mix-in with the same ignore list as the alert button mix-in, plus success.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({
	 "createdDatetime",
	 "lastModifiedDatetime",
	 "dataGroups",
	 "action",
	 "success",
	 "lastModified",
	 "sortOrder",
	 "added"
})
public abstract class ApiMyAlertButtonProfileMixIn {

}
