/*
 * Jackson mix-in ignoring the same set as OfficeApiMixIn except otherAttributes and
 * otherAttributesFormatted.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"lastModified", "createdDatetime", "lastModifiedDatetime", "added", "sortOrder",
    "dataGroups", "createdBy"})
public abstract class TitleApiMixIn {

}
