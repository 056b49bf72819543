/*
 * Jackson mix-in hiding the listed properties, including dataGroups and action, during JSON
 * mapping.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"lastModified", "createdDatetime", "lastModifiedDatetime", "added", "sortOrder",
    "dataGroups", "action"})
public abstract class ThirdPartyContactMixIn {

}
