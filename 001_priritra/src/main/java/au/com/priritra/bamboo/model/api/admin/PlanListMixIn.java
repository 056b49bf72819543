/*
 * Jackson mix-in omitting timestamps, nested plans, code and category from JSON in both
 * directions.
 */
package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"createdDatetime", "lastModifiedDatetime", "added", "plans", "code", "category"})
public abstract class PlanListMixIn {

}
