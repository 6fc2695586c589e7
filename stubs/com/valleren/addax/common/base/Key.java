package com.valleren.addax.common.base;

/**
 * Stand-in for the host engine's base of the plug-ins' setting names, which InfluxDB2Key extends.
 */
public class Key
{
}
