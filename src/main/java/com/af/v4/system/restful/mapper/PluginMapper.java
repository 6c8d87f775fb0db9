package com.af.v4.system.restful.mapper;

import com.af.v4.system.plugins.json.JsonTools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 插件注册表，读取module.json的plugin部分：{"别名": {"class": "..."}}，每个插件以无参构造创建一次
 *
 */
@Component
public class PluginMapper {
    private final Map<String, Map<String, Object>> allMap = new HashMap<>();

    public PluginMapper() throws ReflectiveOperationException {
        JSONObject pluginMap = JsonTools.readJsonFile(LogicMapper.MODULE_PATH).getJSONObject("plugin");
        for (String alias : pluginMap.keySet()) {
            String className = pluginMap.getJSONObject(alias).getString("class");
            Object value = Class.forName(className).getDeclaredConstructor().newInstance();
            allMap.put(alias, Map.of("class", className, "value", value));
        }
    }

    public Map<String, Map<String, Object>> getAllMap() {
        return allMap;
    }
}
