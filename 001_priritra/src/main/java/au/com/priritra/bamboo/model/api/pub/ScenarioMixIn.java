/*
 * Jackson mix-in hiding the date fields, planId, sortOrder and the contact and third-party
 * collections from JSON.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"createdDatetime", "lastModifiedDatetime", "added", "lastModified", "planId",
        "thirdParties", "externalKeyContacts", "internalKeyContacts", "sortOrder"})
public abstract class ScenarioMixIn {

}
