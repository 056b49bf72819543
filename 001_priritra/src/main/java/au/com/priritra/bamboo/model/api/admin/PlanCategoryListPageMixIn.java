/*
 * Skips the same properties as the list mix-in, except that id and lastModified stay in JSON.
 */
package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({"createdDatetime", "lastModifiedDatetime", "added", "sortOrder", "plans", "code"})
public abstract class PlanCategoryListPageMixIn {

}
