package com.valleren.addax.common.exception;

/**
 * Stand-in for the host engine's error-code type that AddaxException takes.
 */
public interface ErrorCode
{
    String getCode();

    String getDescription();
}
