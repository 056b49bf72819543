package au.com.priritra.bamboo.model.searchcriteria;

import java.io.Serializable;

/**
 * Base of the search criteria: the page window, the sort and the row limit, and the total that
 * the search found.
 */
public class SearchCriteria implements Serializable {

	private static final long serialVersionUID = -3207718357924409470L;

	/**
	 * First row of the page, inclusive.
	 */
	private int startNo;
	/**
	 * Last row of the page, inclusive; -1 means no upper bound.
	 */
	private int endNo = -1;
	/**
	 * "asc" or "desc".
	 */
	private String sort;
	private String sortField;
	/**
	 * Most rows a query returns; zero or less means no limit.
	 */
	private long limit;
	/**
	 * Rows found, set by the search.
	 */
	private int total;

	/* getters and setters */
	public int getStartNo() {
		return startNo;
	}

	public void setStartNo(int startNo) {
		this.startNo = startNo;
	}

	public int getEndNo() {
		return endNo;
	}

	public void setEndNo(int endNo) {
		this.endNo = endNo;
	}

	public String getSort() {
		return sort;
	}

	public void setSort(String sort) {
		this.sort = sort;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public long getLimit() {
		return limit;
	}

	public void setLimit(long limit) {
		this.limit = limit;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
