/*
 * Turns named SQL templates into executable SQL and runs them through SqlAction. call is the
 * shared step: it resolves the template path through SqlMapper, loads the text through
 * ResourceMapper, and evaluates it with the Expression engine against the parameters. The query,
 * queryTotal and update overloads then page, aggregate or execute the result. The class-level
 * @Transactional makes every public method join or start a transaction that rolls back on any
 * Exception.
 */
package com.af.v4.system.restful.service;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.expression.Expression;
import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.mapper.SqlMapper;
import com.af.v4.system.restful.sql.SqlAction;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * SQL执行引擎服务层
 * 提供SQL相关功能的API。
 *
 */
@Service
@Transactional(rollbackFor = Exception.class)
public class SqlService {
    private final static Logger LOGGER = LoggerFactory.getLogger(SqlService.class);
    private final ResourceMapper resourceMapper;
    private final SqlMapper sqlMapper;
    private final SqlAction sqlAction;

    //<editor-fold desc="Constructor">
    public SqlService(ResourceMapper resourceMapper,
                      SqlMapper sqlMapper,
                      SqlAction sqlAction) {
        this.resourceMapper = resourceMapper;
        this.sqlMapper = sqlMapper;
        this.sqlAction = sqlAction;
    }
    //</editor-fold>

    //<editor-fold desc="SQL Action">

    /**
     * 根据SQL名称获取SQL语句模板，调用Expression执行动态参数替换，返回生成的SQL语句。
     *
     * @param name   SQL名称
     * @param params Expression上下文中的参数
     * @return 带参数的SQL语句
     */
    public String getSQL(String name, JSONObject params) {
        return call(name, params);
    }

    public JSONObject queryTotal(String name, JSONObject params) {
        Object sums = null;
        if (params.has("sums")) {
            sums = params.get("sums");
        }
        // Here params serves both as the sums source and as the template input, so the template
        // also sees sums.
        String sql = call(name, params);
        sql = filterOutOrderBy(sql, sums);
        JSONArray array = sqlAction.query(sql);
        // The wrapping query yields a single aggregate row, which carries n and the sum columns.
        return array.getJSONObject(0);
    }

    public JSONObject queryTotal(String name, String str) {
        JSONObject param;
        Object sums = null;
        if (str != null && !str.isEmpty()) {
            JSONObject json = new JSONObject(str);
            // data supplies the template parameters while sums is read from the top level. A
            // missing data gives empty parameters.
            if (json.has("data")) {
                param = json.getJSONObject("data");
            } else {
                param = new JSONObject();
            }
            if (json.has("sums")) {
                sums = json.get("sums");
            }
        } else {
            param = new JSONObject();
        }

        String sql = call(name, param);
        sql = filterOutOrderBy(sql, sums);
        JSONArray array = sqlAction.query(sql);
        return array.getJSONObject(0);
    }

    public JSONArray query(String name, JSONObject params, Integer pageNo, Integer pageSize) {
        String sql = call(name, params);
        // pageNo is one-based for callers and zero-based for SqlAction. For example, page 1 with
        // size 1000 is passed as 0, 1000.
        JSONArray array = sqlAction.query(sql, pageNo - 1, pageSize);
        LOGGER.info("SQL[" + name + "] Result: \n" + array.toString());
        return array;
    }

    public JSONArray query(String name, JSONObject params, Integer pageSize) {
        // A pageSize of zero or less means up to 10000 rows from the first page.
        return pageSize <= 0 ?
                query(name, params, 1, 10000) :
                query(name, params, 1, pageSize);
    }

    public JSONArray query(String name, JSONObject params) {
        return query(name, params, 1, 1000);
    }

    public JSONArray query(String name, String str, Integer pageNo, Integer pageSize) {
        JSONObject param;
        if (pageNo <= 0) {
            pageNo = 1;
        }
        if (pageSize < 1) {
            pageSize = 1000;
        }
        if (str != null && !str.isEmpty()) {
            param = new JSONObject(str);
            // Here data is required: unlike queryTotal, getJSONObject throws a JSONException when
            // the body has no data object.
            param = param.getJSONObject("data");
        } else {
            param = new JSONObject();
        }

        return query(name, param, pageNo, pageSize);
    }

    public JSONArray query(String name, String str, Integer pageSize) {
        // A pageSize of zero or less fetches up to 9999999 rows, whereas the JSONObject form caps
        // at 10000.
        return pageSize <= 0 ?
                query(name, str, 1, 9999999) :
                query(name, str, 1, pageSize);
    }

    public JSONArray query(String name, String str) {
        return query(name, str, 1, 1000);
    }

    public Integer update(String name, JSONObject params) {
        String sql = call(name, params);
        return sqlAction.bulkSQLUpdate(sql);
    }

    //</editor-fold>


    public String call(String sqlName, JSONObject json) {
        String path = sqlMapper.getValue(sqlName);
        if (path == null) {
            throw new ServiceException("sql语句未注册！" + sqlName);
        }

        String sql;
        try {
            sql = resourceMapper.getString(ResourceType.SQL, sqlName, path);
            // Templates may write ${...} or {...}. Every ${ becomes { before evaluation, so both
            // forms reach Expression the same way.
            if (sql.contains("${")) {
                sql = sql.replace("${", "{");
            }
        } catch (FileNotFoundException e) {
            throw new ServiceException(path + ".文件无配置");
        }

        // The caller's JSON object itself gains an sql entry pointing at this service, so
        // templates can call its methods during evaluation.
        json.put("sql", this);
        sql = Expression.run(sql, json.toMap()).toString();
        return sql;
    }

    private String filterOutOrderBy(String source, Object sums) {
        // Everything from the last order by, in any letter case, is cut off because ordering does
        // not change totals. Without an order by, the whole statement is kept.
        int idx = source.toLowerCase().lastIndexOf("order by");
        if (idx == -1) {
            idx = source.length();
        }

        StringBuilder sql = new StringBuilder("select ");
        if (sums != null) {
            if (sums instanceof JSONArray arraySums) {
                for (int i = 0; i < arraySums.length(); i++) {
                    // Array entries must be strings, and each serves as both column and alias.
                    // Object entries map the alias key to the column value.
                    String name = (String) arraySums.get(i);
                    sql.append("sum(").append(column(name)).append(") ").append(name).append(", ");
                }
            } else if (sums instanceof JSONObject objSums) {
                Iterator<String> keys = objSums.keys();
                while (keys.hasNext()) {
                    String name = keys.next();
                    String value = objSums.getString(name);
                    sql.append("sum(").append(column(value)).append(") ").append(column(name)).append(", ");
                }
            }
        }
        // Example: the source select f_money from t order by id with sums [f_money] gives select
        // sum(f_money) f_money, count(*) n, 1 placeholder from ( select f_money from t ) t_.
        sql.append("count(*) n, 1 placeholder from ( ").append(source, 0, idx).append(") t_");
        return sql.toString();
    }

    private static String column(String name) {
        // (?U)\w+ accepts only Unicode letters, digits and underscores. A name like f_money
        // passes, while a.b or sum(x) throws before reaching the SQL text.
        if (!name.matches("(?U)\\w+")) {
            throw new ServiceException("合计字段不是列名: " + name);
        }
        return name;
    }
}
