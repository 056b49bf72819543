/*
 * Declares storage operations for Procedure objects: save, delete, lookups by id, external id or
 * criteria, a reference check, and path-to-path copy.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface ProcedureInfo {
	public void save(Procedure procedure);

	public void delete(Procedure procedure);

	public Node findById(String id);

	public NodeIterator find(SearchCriteria criteria);

	public boolean hasWeakReferences(String id);

	public void copy(String sourcePath, String targetPath);

	/**
	 * The parameter is a list of DataGroup objects, not a single plan id string.
	 */
	public NodeIterator findByPlanId(List<DataGroup> dataGroups);

	/**
	 * Takes the data group ids as one String, where findByPlanId takes DataGroup objects.
	 */
	public NodeIterator findByDataGroupIds(String dataGroupIds);

	Node findByExternalId(String externalId);
}
