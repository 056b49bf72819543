/*
 * Jackson mix-in: the class it is applied to skips these properties when mapped to or from JSON.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"lastModified", "createdDatetime", "lastModifiedDatetime", "added", "sortOrder",
        "dataGroups", "otherAttributesFormatted", "otherAttributes", "createdBy"})
public abstract class OfficeApiMixIn {

}
