/*
 * Carries one API request's batch of message templates, along with a server API token. Each nested
 * MessageTemplateApi holds one template's external id, name, type, subject, content and the data
 * groups it names. Both classes only hold values through getters and setters, with no defaults and
 * no checks, so every field is null until set and any checking falls to the code that reads them.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API request for message templates.
 */
public class MessageTemplateApiRequest {

    /**
     * Held as given; nothing in this class checks it or ties it to the templates in the same
     * request.
     */
    private String serverApiToken;
    /**
     * Null until set. The setter keeps the caller's own list, not a copy, so later changes to that
     * list show through the getter.
     */
    private List<MessageTemplateApi> messageTemplates;

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public void setMessageTemplates(List<MessageTemplateApi> messageTemplates) {
        this.messageTemplates = messageTemplates;
    }

    public List<MessageTemplateApi> getMessageTemplates() {
        return messageTemplates;
    }

    /**
     * API object for a single message template.
     */
    public static class MessageTemplateApi {

        /**
         * Nothing here checks that it is set or that it is unique within the batch.
         */
        private String externalId;
        private String name;
        /**
         * Held as text, for example "email" or "sms". No check here limits it to known values.
         */
        private String type;
        /**
         * Only meaningful for email templates; nothing here requires it.
         */
        private String subject;
        private String content;
        /**
         * Null until set; each entry names a data group by name only, as DataGroupApi holds
         * nothing else.
         */
        private List<DataGroupApi> dataGroups;

        public String getExternalId() {
            return externalId;
        }

        public void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public List<DataGroupApi> getDataGroups() {
            return dataGroups;
        }

        public void setDataGroups(List<DataGroupApi> dataGroups) {
            this.dataGroups = dataGroups;
        }
    }
}
