/*
 * Jackson mix-in hiding the listed properties, id and referenceData among them, in both JSON
 * directions.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"lastModified", "createdDatetime", "lastModifiedDatetime", "added", "parentId",
    "referenceData", "id", "sortOrder"})
public abstract class ScreenMixIn {

}
