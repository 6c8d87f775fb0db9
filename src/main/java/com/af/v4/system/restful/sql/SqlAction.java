package com.af.v4.system.restful.sql;

import com.af.v4.system.restful.transaction.SessionPool;

import java.util.List;
import java.util.Map;

import org.hibernate.query.NativeQuery;
import org.hibernate.transform.AliasToEntityMapResultTransformer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 原生SQL执行，每行结果为以列名为键的JSONObject
 *
 */
@Component
public class SqlAction {
    private final SessionPool sessionPool;

    public SqlAction(SessionPool sessionPool) {
        this.sessionPool = sessionPool;
    }

    public JSONArray query(String sql) {
        return query(sql, null, null);
    }

    /**
     * @param pageNo   页号，从0开始
     * @param pageSize 每页行数
     */
    @SuppressWarnings({"unchecked", "deprecation"})
    public JSONArray query(String sql, Integer pageNo, Integer pageSize) {
        NativeQuery<Map<String, Object>> query = sessionPool.getSession().createNativeQuery(sql);
        query.setResultTransformer(AliasToEntityMapResultTransformer.INSTANCE);
        if (pageSize != null) {
            query.setFirstResult(pageNo * pageSize).setMaxResults(pageSize);
        }
        JSONArray array = new JSONArray();
        for (Map<String, Object> row : (List<Map<String, Object>>) query.list()) {
            array.put(new JSONObject(row));
        }
        return array;
    }

    public Integer bulkSQLUpdate(String sql) {
        return sessionPool.getSession().createNativeQuery(sql).executeUpdate();
    }
}
