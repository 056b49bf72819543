package au.com.priritra.bamboo.ui.controller.admin.relocation;

import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.jcr.Scenario;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

/**
 * The Class RelocationForm.
 */
public class RelocationForm {


    /** The scenario. */
    private Scenario scenario;
    
    /** The relocation object . */
    private Relocation relocation;

    /** The search criteria. */
    private SingleDependentFieldSearchCriteria searchCriteria;

    private String fromRelocationId;
    
    /**
     * Gets the relocation.
     * 
     * @return the relocation
     */
    public Relocation getRelocation() {
        return relocation;
    }

    /**
     * Sets the relocation.
     * 
     * @param relocation
     *            the new relocation
     */
    public void setRelocation(final Relocation relocation) {
        this.relocation = relocation;
    }

    public void setSearchCriteria(final SingleDependentFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public SingleDependentFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    /**
     * @param scenario the scenario to set
     */
    public void setScenario(final Scenario scenario) {
        this.scenario = scenario;
    }

    /**
     * @return the scenario
     */
    public Scenario getScenario() {
        return scenario;
    }

    /**
     * @param fromRelocationId the fromRelocationId to set
     */
    public void setFromRelocationId(final String fromRelocationId) {
        this.fromRelocationId = fromRelocationId;
    }

    /**
     * @return the fromRelocationId
     */
    public String getFromRelocationId() {
        return fromRelocationId;
    }


 
}
