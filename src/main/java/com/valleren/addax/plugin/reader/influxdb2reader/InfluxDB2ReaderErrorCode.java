/*
 * Names the reader's failure kinds, each a fixed code string paired with a short description that
 * getCode and getDescription hand to the exception; tests tell failures apart by the constant.
 */
package com.valleren.addax.plugin.reader.influxdb2reader;

import com.valleren.addax.common.exception.ErrorCode;

/**
 * The error codes that the reader throws
 */
public enum InfluxDB2ReaderErrorCode
        implements ErrorCode
{
    REQUIRED_VALUE("InfluxDB2Reader-00", "A required parameter is missing"),
    ILLEGAL_VALUE("InfluxDB2Reader-01", "A parameter has an illegal value"),
    /**
     * The tests expect this when a requested column name is absent from the measurement.
     */
    MISSING_COLUMN("InfluxDB2Reader-02", "A column does not exist in the measurement");

    private final String code;
    private final String description;

    InfluxDB2ReaderErrorCode(String code, String description)
    {
        this.code = code;
        this.description = description;
    }

    @Override
    public String getCode()
    {
        return this.code;
    }

    @Override
    public String getDescription()
    {
        return this.description;
    }
}
