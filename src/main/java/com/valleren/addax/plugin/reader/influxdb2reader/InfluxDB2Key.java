package com.valleren.addax.plugin.reader.influxdb2reader;

import com.valleren.addax.common.base.Key;

/**
 * influxdb2 的配置项
 */
public final class InfluxDB2Key extends Key
{
    /**
     * influxdb 的地址
     */
    public final static String ENDPOINT = "endpoint";

    /**
     * 需要同步的 influxdb 的 bucket
     */
    public final static String BUCKET = "bucket";

    /**
     * 需要同步的 influxdb 的 org
     */
    public final static String ORG = "org";

    /**
     * 认证用的 token
     */
    public final static String TOKEN = "token";

    /**
     * 查询范围
     */
    public final static String RANGE = "range";
    /**
     * 限制要同步的记录
     */
    public final static String LIMIT = "limit";

    /**
     * 同步的起始时间，格式为 yyyy-MM-dd HH:mm:ss
     */
    public final static String BEGIN_DATETIME = "beginDateTime";
    /**
     * 同步的结束时间，格式为 yyyy-MM-dd HH:mm:ss
     */
    public final static String END_DATETIME = "endDateTime";

    /**
     * 对同步数据的切分间隔，用于按时间范围对 influxdb 的记录进行切分
     */
    public final static String SPLIT_INTERVAL = "splitInterval";

    /**
     * 时间戳的单位
     */
    public final static String INTERVAL = "interval";
}
