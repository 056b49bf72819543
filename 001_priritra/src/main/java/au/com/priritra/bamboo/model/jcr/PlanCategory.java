/*
 * Maps a plan category between a JCR node and a Jackson-serialisable bean. getInstance reads the
 * node's code, name, sortOrder, externalId and hasScenario properties, and copyPropertiesToNode
 * writes the same five back. The plans list is neither read nor written by either method, so it
 * stays null after getInstance until a caller sets it. sortByOrder reorders a list in place by its
 * string sort order.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class PlanCategory extends BaseModel {
	private static final long serialVersionUID = -6797236674757209316L;

	/**
	 * Fixed category codes for comparison with the code field; nothing in this class assigns them.
	 */
	public static final String CODE_EMP = "EMP";
	public static final String CODE_CMP = "CMP";
	public static final String CODE_BCP = "BCP";
	public static final String CODE_ITDRP = "ITDRP";
	
	private String code;
	private String name;
	private boolean hasScenario;
	private List<Plan> plans;

	/**
	 * Returns null for a null node rather than throwing, so callers must null-check the result.
	 */
	public static PlanCategory getInstance(Node node) throws RepositoryException {
		PlanCategory planCategory = null;
		if (node != null) {
			planCategory = new PlanCategory();
			setSystemProperties(node, planCategory);
			planCategory.setCode(NodeUtils.getString(node, "code"));
			planCategory.setName(NodeUtils.getString(node, "name"));
			planCategory.setSortOrder(NodeUtils.getString(node, "sortOrder"));
			planCategory.setExternalId(NodeUtils.getString(node, "externalId"));
			planCategory.setHasScenario(NodeUtils.getBoolean(node, "hasScenario"));
		}
		return planCategory;
	}

	/**
	 * Writes the five scalar properties only; the plans list is not persisted here and must be
	 * stored separately by the caller.
	 */
	public static void copyPropertiesToNode(PlanCategory planCategory, Node node) throws RepositoryException {
		node.setProperty(NodeUtils.getName("code"), planCategory.getCode());
		node.setProperty(NodeUtils.getName("name"), planCategory.getName());
		node.setProperty(NodeUtils.getName("sortOrder"), planCategory.getSortOrder());
		node.setProperty(NodeUtils.getName("hasScenario"), planCategory.isHasScenario());
		node.setProperty(NodeUtils.getName("externalId"), planCategory.getExternalId());
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setPlans(List<Plan> plans) {
		this.plans = plans;
	}

	public List<Plan> getPlans() {
		return plans;
	}
	
	/**
	 * Sorts the given list in place and returns the same reference, or null for null input. Sort
	 * orders compare as strings, so "10" precedes "9". Every element needs a non-null sort order,
	 * or compareTo throws NullPointerException.
	 */
	public static List<PlanCategory> sortByOrder(List<PlanCategory> planCategoryList) {
		if (planCategoryList != null) {
			Collections.sort(planCategoryList, new Comparator<PlanCategory>() {
				public int compare(PlanCategory o1, PlanCategory o2) {
					String sortOrder1 = o1.getSortOrder();
					String sortOrder2 = o2.getSortOrder();
					return sortOrder1.compareTo(sortOrder2);
				}
			});
		}
		return planCategoryList;
	}

	public void setHasScenario(boolean hasScenario) {
		this.hasScenario = hasScenario;
	}

	public boolean isHasScenario() {
		return hasScenario;
	}
}
