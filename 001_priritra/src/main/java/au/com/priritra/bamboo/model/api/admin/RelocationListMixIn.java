/*
 * Jackson mix-in omitting timestamps, contact fields, coordinates, person and scenario id from
 * JSON in both directions.
 */
package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"createdDatetime", "lastModifiedDatetime", "added", "contact", "contactId", "contactTypeCode",
    "latitude", "longitude", "person", "scenarioId" })
public abstract class RelocationListMixIn {

}
