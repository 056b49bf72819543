package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON Output mapping for Role list.
 */
@JsonIgnoreProperties(value = {"createdDatetime", "lastModifiedDatetime", "added", "scenarioId"})
public abstract class RoleListMixIn {
}
