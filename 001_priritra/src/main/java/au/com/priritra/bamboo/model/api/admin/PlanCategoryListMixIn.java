/*
 * Jackson mix-in omitting id, timestamps, sort order, nested plans and code from JSON.
 */
package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({ "id", "lastModified", "createdDatetime", "lastModifiedDatetime", "added",  "sortOrder", "plans", "code"})
public abstract class PlanCategoryListMixIn {

}
