package com.af.v4.system.common.core.exception;

/**
 * Stand-in for the com.af.v4 framework's ServiceException (common-core module): a business error with a message,
 * a code and a detail text. Only the members that this service calls.
 */
public class ServiceException extends RuntimeException {
    private String message;
    private Integer code;
    private String detailMessage;

    public ServiceException() {
    }

    public ServiceException(String message) {
        this.message = message;
    }

    public ServiceException(String message, Integer code) {
        this.message = message;
        this.code = code;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDetailMessage(String detailMessage) {
        this.detailMessage = detailMessage;
    }
}
