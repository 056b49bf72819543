/*
 * Jackson mix-in listing activity properties that are skipped when JSON is written or read.
 */
package au.com.priritra.bamboo.model.api.admin;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

@JsonIgnoreProperties({ "createdDatetime", "lastModifiedDatetime", "added", "activityCategoryId", "screen" })
public abstract class ActivityListMixIn {

}
