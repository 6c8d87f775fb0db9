package com.af.v4.system.restful.mapper;

import com.af.v4.system.plugins.json.JsonTools;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Logic注册表，读取module.json的logic部分：{"别名": {"path": "...", "dataSource": "..."}}
 *
 */
@Component
public class LogicMapper {
    public final static String MODULE_PATH = "module.json";
    private final JSONObject logicMap = JsonTools.readJsonFile(MODULE_PATH).getJSONObject("logic");

    public String getValue(String alias) {
        Map<String, String> res = getRes(alias);
        return res == null ? null : res.get("path");
    }

    public Map<String, String> getRes(String alias) {
        JSONObject res = logicMap.optJSONObject(alias);
        if (res == null) {
            return null;
        }
        Map<String, String> result = new HashMap<>(res.length());
        for (String key : res.keySet()) {
            result.put(key, res.getString(key));
        }
        return result;
    }
}
