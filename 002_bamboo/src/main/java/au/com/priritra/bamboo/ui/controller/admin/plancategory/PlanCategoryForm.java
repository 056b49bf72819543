package au.com.priritra.bamboo.ui.controller.admin.plancategory;

import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.HashMap;
import java.util.Map;

/**
 * @see au.com.priritra.bamboo.business.PlanCategoryService
 */
public class PlanCategoryForm {

  /** JCR record model. */
  private PlanCategory planCategory;

  /** Optional search criteria for use if this form is used in a view listing PlanCategory's. */
  private SingleFieldSearchCriteria searchCriteria;

  /** Source PlanCategory JCR id, used when renaming. */
  private String fromPlanCategoryId;

  /** Plan values submitted with the edit form. */
  private Map<String, String> planMap = new HashMap<String, String>();

  public PlanCategory getPlanCategory() {
    return planCategory;
  }

  public void setPlanCategory(PlanCategory planCategory) {
    this.planCategory = planCategory;
  }

  public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
    this.searchCriteria = searchCriteria;
  }

  public SingleFieldSearchCriteria getSearchCriteria() {
    return searchCriteria;
  }

  public void setFromPlanCategoryId(String fromPlanCategoryId) {
    this.fromPlanCategoryId = fromPlanCategoryId;
  }

  public String getFromPlanCategoryId() {
    return fromPlanCategoryId;
  }

  /**
   * @param planMap the planMap to set
   */
  public void setPlanMap(Map<String, String> planMap) {
    // Must not be null, since editPost calls isEmpty on this map in more than one branch.
    this.planMap = planMap;
  }

  /**
   * @return the planMap
   */
  public Map<String, String> getPlanMap() {
    // Starts empty, and editPost reads an empty map as no plan values submitted.
    return planMap;
  }

}
