/*
 * Jackson mix-in; unlike most mix-ins here it also hides id in both JSON directions.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"id", "lastModified", "createdDatetime", "lastModifiedDatetime", "added", "sortOrder"})
public abstract class RegistrationMixIn {

}
