/*
 * Jackson mix-in hiding the date fields, added and parentId when its target maps to JSON.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"lastModified", "createdDatetime", "lastModifiedDatetime", "added", "parentId"})
public abstract class RoleResponsibilityMixIn {

}
