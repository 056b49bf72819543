package au.com.priritra.bamboo.model;

import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

/**
 * Abstract class, extended by client classes or anonymous classes,
 * which will be used for CSV export
 */
public abstract class CsvExporter {

    /**
     * Kept from construction. findNext receives its own criteria on each call, carrying the offset
     * and length.
     */
    private final SearchCriteria searchCriteria;

    public CsvExporter(SearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }


    /**
     * 
     * Use get offset and length to get the next part of data. <br> 
     * Offset and length must be used to populate {@code nextOffset} and {@code lastLength} of {@code PageHolder} object
     * Use {@code SearchCriteria} as a base class for your criteria.
     * 
     * @param searchCriteria - encapsulates offset and length of data returned
     * @return data rows of type PageHolder
     */
    public abstract PageHolder findNext(SearchCriteria searchCriteria);

    /**
     * Returns the object passed to the constructor, which is not checked for null.
     */
    public SearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

}
