package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON Output mapping for RoleResponsibility list.
 */
@JsonIgnoreProperties(value = {"createdDatetime", "lastModifiedDatetime", "added", "parentId", "screen"})
public abstract class RoleResponsibilityListMixIn {
}
