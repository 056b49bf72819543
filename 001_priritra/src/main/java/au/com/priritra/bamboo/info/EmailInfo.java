/*
 * Declares sending mail from a named template with a model map, and rendering template content
 * without sending it.
 */
package au.com.priritra.bamboo.info;

import java.util.Map;

public interface EmailInfo {

    public void sendEmail(final String fromAddress, final String toAddress, final String subject, final String templateName, final String locale, final Map<String, Object> model);

    /**
     * Same as the shorter overload, plus cc and bcc address arrays.
     */
    public void sendEmail(final String fromAddress, final String toAddress, final String subject, final String templateName, final String locale, final String[] ccAddress, final String[] bccAddress,
            final Map<String, Object> model);

    /**
     * Renders by file name with no locale argument; the boolean flag is passed as UseDomain.
     */
    public String generateContentByFile(String templateName, Map<String, Object> model, boolean UseDomain);

    public String generateContent(String templateName, String locale, Map<String, Object> model);
}
