/*
 * Jackson mix-in hiding the listed properties, including the nested person, contact and positions,
 * from JSON.
 */
package au.com.priritra.bamboo.model.api.pub;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"lastModified", "createdDatetime", "lastModifiedDatetime", "added", "positions",
        "scenarioId", "person", "contact"})
public abstract class RelocationMixIn {

}
