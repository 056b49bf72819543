/*
 * Jackson mix-in hiding the date fields, scenarioId, roles and sortOrder from its target's JSON
 * form.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"lastModified", "createdDatetime", "lastModifiedDatetime", "added",
    "scenarioId", "roles", "sortOrder"})
public abstract class TeamMixIn {

}
