package com.valleren.addax.common.exception;

/**
 * Stand-in for the host engine's exception: an unchecked error that carries its error code.
 */
public class AddaxException
        extends RuntimeException
{
    private final ErrorCode errorCode;

    public AddaxException(ErrorCode errorCode, String message)
    {
        super(errorCode.getCode() + " [" + errorCode.getDescription() + "] " + message);
        this.errorCode = errorCode;
    }

    public static AddaxException asAddaxException(ErrorCode errorCode, String message)
    {
        return new AddaxException(errorCode, message);
    }

    public ErrorCode getErrorCode()
    {
        return this.errorCode;
    }
}
