package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON Output mapping for Team list.
 */
@JsonIgnoreProperties(value = {"createdDatetime", "lastModifiedDatetime", "added", "scenarioId", "roles"})
public abstract class TeamListMixIn {
}
