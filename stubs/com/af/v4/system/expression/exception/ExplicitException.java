package com.af.v4.system.expression.exception;

/**
 * Stand-in for the com.af.v4 framework's ExplicitException (expression module): what a script's own
 * "throw value" becomes, its message the value as text. A JEXL throw carries no code of its own.
 */
public class ExplicitException extends RuntimeException {

    public ExplicitException(String message) {
        super(message);
    }

    public Integer getCode() {
        return null;
    }

    public String getDetailMessage() {
        return getMessage();
    }
}
