/*
 * Jackson mix-in omitting id, timestamps and sort order from JSON in both directions.
 */
package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"id", "lastModified", "sortOrder", "createdDatetime", "lastModifiedDatetime", "added" })
public abstract class PersonLocationListMixIn {

}
