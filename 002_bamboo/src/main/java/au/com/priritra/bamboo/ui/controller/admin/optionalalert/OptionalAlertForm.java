/*
 * Holds what a request binds for the optional alert controller: the alert being created, edited or
 * deleted, the list search criteria, and for renames the id of the alert to rename while
 * optionalAlert carries its new name.
 */
package au.com.priritra.bamboo.ui.controller.admin.optionalalert;

import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

public class OptionalAlertForm {
  private OptionalAlert optionalAlert;
  private SingleFieldSearchCriteria searchCriteria;
  /**
   * Read only by the rename endpoint; other handlers ignore it.
   */
  private String fromOptionalAlertId;

  public OptionalAlert getOptionalAlert() {
    return optionalAlert;
  }

  public void setOptionalAlert(OptionalAlert optionalAlert) {
    this.optionalAlert = optionalAlert;
  }

  public SingleFieldSearchCriteria getSearchCriteria() {
    return searchCriteria;
  }

  public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
    this.searchCriteria = searchCriteria;
  }

  public String getFromOptionalAlertId() {
    return fromOptionalAlertId;
  }

  public void setFromOptionalAlertId(String fromOptionalAlertId) {
    this.fromOptionalAlertId = fromOptionalAlertId;
  }
}
