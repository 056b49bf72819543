/*
 * Declares access to Configuration data, including uploaded iPhone app packages and certificates,
 * with results as JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.IphoneDist;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

public interface ConfigurationInfo {

    public void save(Configuration configuration);

    /**
     * Unlike the other writes, this returns a model object, the IphoneIpa built from the uploaded
     * multipart file at the given path.
     */
    public IphoneIpa saveIpa(Configuration configuration, String path, CommonsMultipartFile file, String type, IphoneDist iphoneDist);

    public void saveCert(Configuration configuration, String path, CommonsMultipartFile file);

    /**
     * Looks up a package by both bundle id and version, so two versions of one bundle are separate
     * nodes.
     */
    public Node findIphoneIpa(String iosBundleId, String iosVersion);

    public Node findIphoneCert(String certificateType, String bundleId);

    public void delete(Configuration configuration);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    /**
     * Takes no argument, so it names a single global configuration node.
     */
    public Node findGlobalConfigNode();

    /**
     * The package and certificate deletes go by path, while delete(Configuration) takes the
     * object.
     */
    public void deleteIpa(String path);

    public void deleteCert(String path);

    public void saveExportSettings(Configuration configuration, CommonsMultipartFile file);

}
