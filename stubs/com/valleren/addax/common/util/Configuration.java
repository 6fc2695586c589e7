package com.valleren.addax.common.util;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.valleren.addax.common.exception.AddaxException;
import com.valleren.addax.common.exception.ErrorCode;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host engine's settings object: a JSON object read by its top-level keys.
 */
public class Configuration
{
    private final JSONObject root;

    private Configuration(JSONObject root)
    {
        this.root = root;
    }

    public static Configuration from(String json)
    {
        return new Configuration(JSON.parseObject(json));
    }

    /**
     * Looks the key up only at the top level of the JSON, so a dotted or indexed path such as
     * connection[0].table is one literal key here, whereas the engine's settings object resolves
     * such paths.
     */
    public String getString(String key)
    {
        return this.root.getString(key);
    }

    public String getString(String key, String defaultValue)
    {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public Long getLong(String key)
    {
        return this.root.getLong(key);
    }

    /**
     * A new mutable list of the array's elements (JSON objects stay JSONObject, which is a Map);
     * an empty one when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key, Class<T> clazz)
    {
        JSONArray array = this.root.getJSONArray(key);
        return array == null ? new ArrayList<>() : new ArrayList<>((List<T>) array);
    }

    public List<Configuration> getListConfiguration(String key)
    {
        List<Configuration> list = new ArrayList<>();
        for (Object element : getList(key, Object.class)) {
            list.add(from(element.toString()));
        }
        return list;
    }

    public String getNecessaryValue(String key, ErrorCode errorCode)
    {
        String value = getString(key);
        if (StringUtils.isBlank(value)) {
            throw AddaxException.asAddaxException(errorCode, "The parameter [" + key + "] is not set.");
        }
        return value;
    }

    public void set(String key, Object value)
    {
        this.root.put(key, JSON.toJSON(value));
    }

    public void remove(String key)
    {
        this.root.remove(key);
    }

    @Override
    public Configuration clone()
    {
        return from(this.root.toJSONString());
    }
}
