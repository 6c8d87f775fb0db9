package com.af.v4.system.restful.mapper;

import com.af.v4.system.plugins.json.JsonTools;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * SQL注册表，读取module.json的sql部分：{"别名": {"path": "..."}}
 *
 */
@Component
public class SqlMapper {
    private final JSONObject sqlMap = JsonTools.readJsonFile(LogicMapper.MODULE_PATH).getJSONObject("sql");

    public String getValue(String alias) {
        JSONObject res = sqlMap.optJSONObject(alias);
        return res == null ? null : res.getString("path");
    }
}
