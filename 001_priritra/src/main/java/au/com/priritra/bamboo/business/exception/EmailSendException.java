package au.com.priritra.bamboo.business.exception;

/**
 * Exception to indicate email sending problems.
 */
public class EmailSendException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it. This form carries no message.
     */
    public EmailSendException() {
    }

    public EmailSendException(String message) {
        super(message);
    }

}
