package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * JSON Output mapping for Scenario list.
 */
@JsonIgnoreProperties(value = {"createdDatetime", "lastModifiedDatetime", "added", "planId", "thirdParties",
    "externalKeyContacts", "internalKeyContacts"})
public abstract class ScenarioListMixIn {
}
