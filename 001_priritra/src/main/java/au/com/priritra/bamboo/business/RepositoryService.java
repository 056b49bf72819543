/*
 * Declares initialisation of the admin, API, device data and device audit areas, plus XML export
 * and import, publishing, API cache refresh and the last publish detail.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.PublishResult;
import au.com.priritra.bamboo.model.api.pub.Publication;
import au.com.priritra.bamboo.model.api.pub.PublishDetail;

public interface RepositoryService {

    void initAdmin();
    void initApi();
    void initDeviceData();
    void initDeviceAudit();

    PublishResult exportXml();
    Publication publish();
    Publication fullPublish(boolean async);
    /**
     * Two PublishResult types are in play: exportXml returns the imported admin one, so this pub
     * one is fully qualified.
     */
    au.com.priritra.bamboo.model.api.pub.PublishResult importXml();
    Publication refreshApiCache(String user);
    PublishDetail findLastPublished();
}
