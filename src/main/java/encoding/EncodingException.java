/*
 * Checked exception for encoding failures, with a message and an optional cause.
 */
package encoding;

public final class EncodingException extends Exception {
    public EncodingException(String detailMessage) {
        super(detailMessage);
    }

    public EncodingException(String detailMessage, Exception cause) {
        super(detailMessage, cause);
    }
}
