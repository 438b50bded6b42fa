package dev.raltelor.converter.transformation;

/**
 * Unchecked refusal of a transformation or contract check. The message is kept as given, since
 * callers match its code prefix.
 */
public class TransformationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TransformationException(String message) {
        super(message);
    }

    public TransformationException(String message, Throwable cause) {
        super(message, cause);
    }
}
