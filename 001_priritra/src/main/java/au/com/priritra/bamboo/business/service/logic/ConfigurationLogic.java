/*
 * Contract for storing and looking up Configuration records, handling uploaded iPhone distribution
 * files and export settings, and keeping the configuration and IphoneIpa caches current.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.IphoneCert;
import au.com.priritra.bamboo.model.jcr.IphoneDist;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Map;

import org.springframework.web.multipart.commons.CommonsMultipartFile;

public interface ConfigurationLogic {

  public void save(Configuration role);

  public void saveAndCommit(Configuration role);

  public void delete(Configuration besConf);

  public Configuration findById(String id);

  public IphoneIpa findIphoneIpa(String id);

  public IphoneCert findIphoneCert(String id);

  public List<Configuration> find(SearchCriteria searchCriteria);

  public boolean hasWeakReferences(String id);

  /**
   * AuditLogicImpl.find takes its maximum audit count from this result, and keeps the criteria's
   * own limit when this returns null.
   */
  public Configuration findGlobalConfiguration();

  /**
   * Takes an IPA file and a certificate file together with one IphoneDist; update has the same
   * parameters.
   */
  public void upload(CommonsMultipartFile ipaFile, CommonsMultipartFile certFile, IphoneDist iphoneDist);

  public void update(CommonsMultipartFile ipaFile, CommonsMultipartFile certFile, IphoneDist iphoneDist);

  public void updateConfigurationCache(Configuration besConf);

  public Map<String, IphoneIpa> refreshIphoneIpaMapCache();

  public void deleteIphoneDist(String id);

  public void saveExportSettings(Configuration besConf, CommonsMultipartFile exportSettingsFile);

}
