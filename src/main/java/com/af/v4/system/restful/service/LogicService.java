/*
 * Runs named business logic scripts. A raw request body is turned into a JSON parameter object,
 * the script source is resolved through LogicMapper and ResourceMapper, and the Expression engine
 * evaluates it with plugins and the SQL, entity, Redis and logic services in scope. Evaluation
 * goes through the lazily injected self proxy so that Spring's transaction annotations take
 * effect. A logic configured with a data source switches DynamicDataSource and runs in a new
 * transaction. runMain turns a null result into an empty string and any failure into a
 * ServiceException.
 */
package com.af.v4.system.restful.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.redis.RedisService;
import com.af.v4.system.expression.Expression;
import com.af.v4.system.expression.exception.ExplicitException;
import com.af.v4.system.restful.exception.FileNotFoundException;
import com.af.v4.system.restful.mapper.LogicMapper;
import com.af.v4.system.restful.mapper.PluginMapper;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.sql.dynamic.DynamicDataSource;
import com.af.v4.system.restful.transaction.SessionPool;
import com.af.v4.system.restful.utils.ExceptionHelper;
import com.af.v4.system.restful.utils.enums.ResourceType;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * 业务执行引擎服务层,提供Logic相关功能的API。
 *
 */
@Service
public class LogicService {
    private final static Logger LOGGER = LogManager.getLogger(LogicService.class);
    private final SqlService sqlService;
    private final SessionPool sessionPool;
    private final ResourceMapper resourceMapper;
    private final RedisService redisService;
    private final RemoteLogicService remoteLogicService;
    private final LocalEntityService entityService;
    private final PluginMapper pluginMapper;
    private final LogicMapper logicMapper;
    private final LogicService self;

    //<editor-fold desc="Constructor">
    public LogicService(SqlService sqlService,
                        SessionPool sessionPool,
                        ResourceMapper resourceMapper,
                        RedisService redisService,
                        RemoteLogicService remoteLogicService,
                        LocalEntityService entityService,
                        PluginMapper pluginMapper,
                        LogicMapper logicMapper,
                        @Lazy LogicService self) {
        this.sqlService = sqlService;
        this.sessionPool = sessionPool;
        this.resourceMapper = resourceMapper;
        this.redisService = redisService;
        this.remoteLogicService = remoteLogicService;
        this.entityService = entityService;
        this.pluginMapper = pluginMapper;
        this.logicMapper = logicMapper;
        this.self = self;
    }
    //</editor-fold>

    //<editor-fold desc="Logic Run">

    /**
     * 执行业务逻辑的入口方法，将请求参数体（XML、JSON对象或JSON数组）转换为JSON参数后执行对应逻辑。
     *
     * @param name 逻辑名称
     * @param str  请求参数体
     * @return 返回运算结果
     */
    public Object run(String name, String str) {
        JSONObject json = null;
        str = str.trim();
        // A trimmed body enclosed in < and > is taken as XML and passed unchanged under the xml
        // key.
        if (str.startsWith("<") && str.endsWith(">")) {
            json = new JSONObject();
            json.put("xml", str);
        } else {
            Object obj = new JSONTokener(str).nextValue();
            if (obj instanceof JSONObject jsonObject) {
                json = jsonObject;
                // When the object holds a non-null data object, that inner object becomes the
                // parameters, and the whole original body is kept beside it as text under
                // standardData. For example, {"data":{"id":1}} gives the script id plus
                // standardData.
                if (!json.isNull("data")) {
                    Object dataParam = json.get("data");
                    if (dataParam instanceof JSONObject) {
                        json = (JSONObject) dataParam;
                        json.put("standardData", new JSONObject(str).toString());
                    }
                }
            } else if (obj instanceof JSONArray jsonArray) {
                json = new JSONObject();
                json.put("arr", jsonArray);
            }
        }

        return run(name, json);
    }

    public Object run(String name, JSONObject param) {
        LOGGER.debug("维护信息:开始执行Logic[" + name + "]，参数：" + param);
        String path = logicMapper.getValue(name);
        if (path == null) {
            throw new ServiceException("业务逻辑未找到: " + name);
        }

        String source;
        try {
            source = resourceMapper.getString(ResourceType.LOGIC, name, path);
        } catch (FileNotFoundException e) {
            throw new ServiceException(path + ".文件无配置");
        }

        // Each plugin contributes its value entry under the plugin's key. Collectors.toMap rejects
        // null values, so every plugin needs a non-null value. The fixed names added next replace
        // any plugin of the same name.
        Map<String, Object> variables = pluginMapper.getAllMap().entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, plugin -> plugin.getValue().get("value")));
        variables.put("data", param);
        variables.put("log", LOGGER);
        variables.put("entity", entityService);
        variables.put("sql", sqlService);
        variables.put("redis", redisService);
        // The script gets this object, not the proxy. Nested logic calls still get transactions
        // because run itself goes through self.
        variables.put("logic", this);

        long begin = System.currentTimeMillis();
        try {
            //判断Logic是否配置数据源
            Object result;
            Map<String, String> res = logicMapper.getRes(name);
            if (res != null && res.containsKey("dataSource")) {
                String dataSource = res.get("dataSource");

                if (dataSource != null) {
                    LOGGER.debug("维护信息:Logic[" + name + "]切换到数据源：" + dataSource);
                }

                // The data source is set before entering runNewTranExpression, whose REQUIRES_NEW
                // transaction suspends any outer one and opens its own.
                DynamicDataSource.setDataSource(dataSource);
                result = self.runNewTranExpression(source, variables);
            } else {
                //running
                result = self.runExpression(source, variables);
            }
            return result;
        } finally {
            // Cleared on every exit, including failures and runs without a data source, so the
            // choice does not carry over to later calls.
            DynamicDataSource.clearDataSource();

            long time = System.currentTimeMillis() - begin;
            String engMessage = "维护信息:执行Logic[" + name + "]耗时:" + time;
            // Duration thresholds: 8000 ms or more logs an error and 4000 ms or more a warning.
            // For example, 5000 ms is logged as a warning.
            if (time >= 8000) {
                LOGGER.error(engMessage);
            } else if (time >= 4000) {
                LOGGER.warn(engMessage);
            } else {
                LOGGER.debug(engMessage);
            }
        }
    }

    /**
     * <p>
     * 调用动态表达式引擎，获取业务逻辑的最终执行结果。
     * </p>
     *
     * @return 返回运算结果
     */
    @Transactional(rollbackFor = Exception.class)
    public Object runExpression(String source, Map<String, Object> params) {
        // Joins the caller's transaction or starts one, and rolls back on any Exception.
        return Expression.run(source, params);
    }

    @Transactional(propagation = Propagation.REQUIRES_NEW, rollbackFor = Exception.class)
    public Object runNewTranExpression(String source, Map<String, Object> params) {
        // REQUIRES_NEW suspends any running transaction, so this script commits or rolls back on
        // its own.
        return Expression.run(source, params);
    }

    public Object runMain(String logicName, String values) {
        Object result;
        try {
            result = run(logicName, values);
            if (result != null) {
                return result;
            } else {
                // A null result becomes an empty string, which the controller turns into {value:
                // ""}.
                return "";
            }
        } catch (Exception ex) {
            throw buildServiceException(ex);
        }
    }

    private ServiceException buildServiceException(Exception ex) {
        ServiceException serviceException = null;
        if (ex instanceof ServiceException e) {
            serviceException = e;
        } else if (ex instanceof ExplicitException e) {
            serviceException = new ServiceException(e.getMessage(), e.getCode());
            serviceException.setDetailMessage(e.getDetailMessage());
        } else {
            // Other exceptions are checked one level deep for an InvocationTargetException that
            // wraps a ServiceException or an ExplicitException. Anything unmatched becomes a
            // generic internal error.
            Throwable cause = ex.getCause();
            if (cause instanceof InvocationTargetException targetException) {
                if (targetException.getTargetException() instanceof ServiceException e) {
                    serviceException = e;
                } else if (targetException.getTargetException() instanceof ExplicitException e) {
                    serviceException = new ServiceException(e.getMessage(), e.getCode());
                    serviceException.setDetailMessage(e.getDetailMessage());
                }
            }
        }
        if (serviceException == null) {
            serviceException = new ServiceException();
            serviceException.setMessage("服务器内部错误");
        }
        // Every path ends here, so the detail message is always the recorded stack text. It
        // replaces any detail copied from an ExplicitException, and a passed-through
        // ServiceException is changed in place.
        String stack = ExceptionLogService.getErrorInfo(ExceptionHelper.stackToString(ex), ExceptionLogService.BusinessType.LOGIC);
        serviceException.setDetailMessage(stack);
        return serviceException;
    }

    public JSONObject remoteRun(String serviceName, String logicName, String params) {
        // Sends the parameters as text with the fixed inner argument and parses the R reply into a
        // JSONObject.
        R<Object> logicResult = remoteLogicService.run(serviceName, logicName, params, "inner");
        return logicResult.parseResponseJson();
    }

    public JSONObject remoteRun(String serviceName, String logicName, JSONObject params) {
        return remoteRun(serviceName, logicName, params.toString());
    }

    //</editor-fold>
}
