package com.PrireRel.SafestSms.sbTelephony;

/**
 * An exception thrown when telephony encounters content that is not supported
 * in what was requested.
 */
public final class UnsupportContentTypeException extends
        ContentRestrictionException {
    /**
     * Fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 2684128059358484321L;

    public UnsupportContentTypeException() {
        super();
    }

    public UnsupportContentTypeException(String message) {
        super(message);
    }
}
