/*
 * Holds the values of a plan form: the Plan record, an internal Scenario, optional search
 * criteria, the source plan's id, the chosen template's id, and ten boolean flags named for export
 * sections. It has no logic of its own; each field is reached only through its own Java-bean
 * getter and setter. Object fields start null and every flag starts false until set.
 */
package au.com.priritra.bamboo.ui.controller.admin.plan;

import au.com.priritra.bamboo.model.jcr.Plan;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.TemplateAndFieldSearchCriteria;

/**
 * @see au.com.priritra.bamboo.business.PlanService
 */
public class PlanForm {

  /** JCR record model. */
  private Plan plan;

  /** JCR record model. */
  private Scenario internalScenario;

  /** Optional search criteria for use if this form is used in a view listing Plan's. */
  private TemplateAndFieldSearchCriteria searchCriteria;

  /** Associated source Plan JCR id. */
  private String fromPlanId;

  /** Id of the template selected for the plan. */
  private String planTemplateId;

  /**
   * First of the ten export flags; each one is a primitive, so it can never be null and reads
   * false until its setter is called.
   */
  private boolean exportShowRolePositionAssignment;

  private boolean exportShowRoles;

  private boolean exportShowActivityCategories;

  private boolean exportShowRelocation;

  private boolean exportShowThirdPartyContacts;

  private boolean exportShowTeamMembers;

  private boolean exportShowInternalKeyContacts;

  private boolean exportShowCallTree;

  private boolean exportShowEmergencyContacts;

  private boolean exportShowGeneralContent;

  /**
   * Returns the stored Plan reference itself, not a copy, so changes made by a caller show up in
   * this form; null until setPlan runs.
   */
  public Plan getPlan() {
    return plan;
  }

  public void setPlan(Plan plan) {
    this.plan = plan;
  }

  /**
   * Null unless setSearchCriteria has been called, since nothing in this class supplies a default.
   */
  public TemplateAndFieldSearchCriteria getSearchCriteria() {
    return searchCriteria;
  }

  public void setSearchCriteria(TemplateAndFieldSearchCriteria searchCriteria) {
    this.searchCriteria = searchCriteria;
  }

  /**
   * Stores the id exactly as given; no check is made that it is non-null or refers to an existing
   * plan.
   */
  public void setFromPlanId(String fromPlanId) {
    this.fromPlanId = fromPlanId;
  }

  public String getFromPlanId() {
    return fromPlanId;
  }

  /**
   * Like the other setters, this overwrites any earlier value without validation.
   */
  public void setPlanTemplateId(String planTemplateId) {
    this.planTemplateId = planTemplateId;
  }

  public String getPlanTemplateId() {
    return planTemplateId;
  }

  public void setInternalScenario(Scenario internalScenario) {
    this.internalScenario = internalScenario;
  }

  /**
   * Returns the Scenario kept separately from the Plan; the two are never linked inside this
   * class.
   */
  public Scenario getInternalScenario() {
    return internalScenario;
  }

  public void setExportShowRolePositionAssignment(boolean exportShowRolePositionAssignment) {
    this.exportShowRolePositionAssignment = exportShowRolePositionAssignment;
  }

  /**
   * Boolean getters use the "is" prefix, which bean property lookup expects for primitive boolean
   * fields.
   */
  public boolean isExportShowRolePositionAssignment() {
    return exportShowRolePositionAssignment;
  }

  public void setExportShowRoles(boolean exportShowRoles) {
    this.exportShowRoles = exportShowRoles;
  }

  public boolean isExportShowRoles() {
    return exportShowRoles;
  }

  public void setExportShowActivityCategories(boolean exportShowActivityCategories) {
    this.exportShowActivityCategories = exportShowActivityCategories;
  }

  public boolean isExportShowActivityCategories() {
    return exportShowActivityCategories;
  }

  public void setExportShowRelocation(boolean exportShowRelocation) {
    this.exportShowRelocation = exportShowRelocation;
  }

  public boolean isExportShowRelocation() {
    return exportShowRelocation;
  }

  public void setExportShowThirdPartyContacts(boolean exportShowThirdPartyContacts) {
    this.exportShowThirdPartyContacts = exportShowThirdPartyContacts;
  }

  public boolean isExportShowThirdPartyContacts() {
    return exportShowThirdPartyContacts;
  }

  public void setExportShowTeamMembers(boolean exportShowTeamMembers) {
    this.exportShowTeamMembers = exportShowTeamMembers;
  }

  public boolean isExportShowTeamMembers() {
    return exportShowTeamMembers;
  }

  public void setExportShowInternalKeyContacts(boolean exportShowInternalKeyContacts) {
    this.exportShowInternalKeyContacts = exportShowInternalKeyContacts;
  }

  public boolean isExportShowInternalKeyContacts() {
    return exportShowInternalKeyContacts;
  }

  public void setExportShowCallTree(boolean exportShowCallTree) {
    this.exportShowCallTree = exportShowCallTree;
  }

  public boolean isExportShowCallTree() {
    return exportShowCallTree;
  }

  public void setExportShowEmergencyContacts(boolean exportShowEmergencyContacts) {
    this.exportShowEmergencyContacts = exportShowEmergencyContacts;
  }

  public boolean isExportShowEmergencyContacts() {
    return exportShowEmergencyContacts;
  }

  public void setExportShowGeneralContent(boolean exportShowGeneralContent) {
    this.exportShowGeneralContent = exportShowGeneralContent;
  }

  /**
   * Last of the export flag accessors; it follows the same pattern as the nine before it.
   */
  public boolean isExportShowGeneralContent() {
    return exportShowGeneralContent;
  }

}
