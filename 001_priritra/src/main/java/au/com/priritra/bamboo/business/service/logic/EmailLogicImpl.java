/*
 * Builds and sends the application's notification emails. Each method reads the global
 * configuration for the no-reply sender, fills a model map, renders a template file through
 * EmailInfo, and sends the rendered text as both message bodies along with the map. The methods
 * are @Async, so when called through the Spring proxy they return at once and a failure is not
 * thrown back to the caller. The device registration and install emails choose their title from
 * the person's bundle id, falling back to the configured default.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.EmailInfo;
import au.com.priritra.bamboo.model.ClientLicense;
import au.com.priritra.bamboo.model.jcr.AdHoc;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.IphoneIpa;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("emailLogic")
@Transactional
public class EmailLogicImpl implements EmailLogic {

    private static final Log LOG = LogFactory.getLog(EmailLogicImpl.class);

    @Autowired
    private ConfigurationLogic configurationLogic;
    @Autowired
    private EmailInfo emailInfo;
    @Autowired
    private AdHocLogic adHocLogic;

    /**
     * The email goes to the person's own address, and the template sees only the person.
     */
    @Override
    @Async
    public void sendForgottenPasswordEmail(Person person) {
        String noReplyEmail = configurationLogic.findGlobalConfiguration().getNoReplyEmail();
        Map<String, Object> data = new HashMap<>();
        data.put("person", person);
        String textMessage = emailInfo.generateContentByFile("email/forgotten_password.vm", data, false);
        emailInfo.sendEmail(person.getEmail(), noReplyEmail, "Bamboo: Your new password", textMessage, textMessage, data);
    }

    @Override
    @Async
    public void sendDeviceRegistrationEmail(final Person person) {
        Configuration configuration = configurationLogic.findGlobalConfiguration();
        String noReplyEmail = configuration.getNoReplyEmail();
        final String title;
        Map<String, Object> data = new HashMap<>();
        data.put("person", person);
        data.put("configuration", configuration);

        // StringUtils.isEmpty treats null and "" alike, so either one falls back to the configured
        // default bundle id, while any non-empty value on the person takes precedence.
        final String bundleId = StringUtils.isEmpty(person.getBundleId()) ? configuration.getDefaultBundleId() : person.getBundleId();
        // A bundle id ending with IOS_MYRESPONSE_URL_PREFIX selects the MyResponse title and URL
        // prefix, and anything else, including a null bundle id, selects the Bamboo ones. The same
        // title goes into the template and the subject, so the subject becomes, for example, the
        // MyResponse title followed by ": Device Registration".
        if (bundleId != null && bundleId.endsWith(Constants.IOS_MYRESPONSE_URL_PREFIX)) {
            data.put("iosUrlPrefix", Constants.IOS_MYRESPONSE_URL_PREFIX);
            data.put("title", Constants.MYRESPONSE_TITLE);
            title = Constants.MYRESPONSE_TITLE;

        } else {
            data.put("iosUrlPrefix", Constants.IOS_BAMBOO_URL_PREFIX);
            data.put("title", Constants.BAMBOO_TITLE);
            title = Constants.BAMBOO_TITLE;

        }

        String textMessage = emailInfo.generateContentByFile("email/device_registration.vm", data, false);
        emailInfo.sendEmail(person.getEmail(), noReplyEmail, title + ": Device Registration", textMessage, textMessage, data);
    }

    @Override
    @Async
    public void sendInstallEmail(final Person person) {
        Configuration configuration = configurationLogic.findGlobalConfiguration();
        String noReplyEmail = configuration.getNoReplyEmail();
        final String subject;
        Map<String, Object> data = new HashMap<>();
        data.put("person", person);
        data.put("configuration", configuration);

        final List<AdHoc> adHocDistributionsFiltered = new ArrayList<>();

        // Uses the same fallback as the registration email. The resolved id drives the ad hoc
        // search, the title choice and the IphoneIpa lookup, and it is also passed to the
        // template.
        final String bundleId = StringUtils.isEmpty(person.getBundleId()) ? configuration.getDefaultBundleId() : person.getBundleId();

        SingleFieldSearchCriteria bundleSearch = new SingleFieldSearchCriteria();
        bundleSearch.setSearchField(bundleId);
        // The search runs before the title choice and uses the resolved bundle id, which can still
        // be null at this point.
        List<AdHoc> adHocDistributions = adHocLogic.find(bundleSearch);

        // Both branches copy every found distribution unchanged; only the template title and the
        // subject differ.
        if (bundleId != null && bundleId.endsWith(Constants.IOS_MYRESPONSE_URL_PREFIX)) {
            data.put("title", Constants.MYRESPONSE_TITLE);
            subject = Constants.MYRESPONSE_TITLE;

            for (AdHoc thisDistribution : adHocDistributions) {
                adHocDistributionsFiltered.add(thisDistribution);
            }
        } else {
            data.put("title", Constants.BAMBOO_TITLE);
            subject = Constants.BAMBOO_TITLE;

            for (AdHoc thisDistribution : adHocDistributions) {
                adHocDistributionsFiltered.add(thisDistribution);
            }
        }

        // sort the filtered distributions by their order
        AdHoc.sortByOrder(adHocDistributionsFiltered);

        IphoneIpa iphoneIpa = configurationLogic.findIphoneIpa(bundleId);
        data.put("adHocDistributions", adHocDistributionsFiltered);
        data.put("iphoneIpa", iphoneIpa);

        data.put("bundleId", bundleId);

        String textMessage = emailInfo.generateContentByFile("email/ipa_install.vm", data, false);
        emailInfo.sendEmail(person.getEmail(), noReplyEmail, subject + ": Installation", textMessage, textMessage, data);
    }

    @Override
    @Async
    public void sendAccountDetailsEmail(Person person, String newPassword) {
        String noReplyEmail = configurationLogic.findGlobalConfiguration().getNoReplyEmail();
        Map<String, Object> data = new HashMap<>();
        data.put("person", person);
        data.put("newPassword", newPassword);
        String textMessage = emailInfo.generateContentByFile("email/account_details.vm", data, false);
        emailInfo.sendEmail(person.getEmail(), noReplyEmail, "Bamboo: Your account details", textMessage, textMessage, data);
    }

    @Override
    @Async
    public void sendLicenseLimitReachedEmail(ClientLicense clientLicense) {
        String noReplyEmail = configurationLogic.findGlobalConfiguration().getNoReplyEmail();
        Map<String, Object> data = new HashMap<>();
        data.put("clientLicense", clientLicense);
        String textMessage = emailInfo.generateContentByFile("email/license_limit_reached.vm", data, false);
        emailInfo.sendEmail("licensing@vendor.example", noReplyEmail, "Bamboo: Client license exceeded", textMessage, textMessage, data);
    }

    @Override
    @Async
    public void sendAlertEmail(Person fromPerson, Person alertPerson, ItemList personItems) {
        Configuration globalConf = configurationLogic.findGlobalConfiguration();
        String noReplyEmail = globalConf.getNoReplyEmail();

        Map<String, Object> data = new HashMap<>();

        data.put("fromPerson", fromPerson);
        data.put("alertPerson", alertPerson);
        data.put("globalConf", globalConf);
        data.put("itemList", personItems);

        String textMessage = emailInfo.generateContentByFile("email/my_alert_button.vm", data, false);
        LOG.debug("my alert button text message=" + textMessage);

        emailInfo.sendEmail(alertPerson.getEmail(), noReplyEmail, "My Alert Button", textMessage, textMessage, data);
    }
}
