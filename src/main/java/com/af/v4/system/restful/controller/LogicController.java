/*
 * Exposes business logic over HTTP under /logic. GET and POST run a named logic synchronously
 * through LogicService, the mq variants publish the request to RocketMQ instead, and clearall
 * empties the logic and SQL caches. Input is first turned into a JSON string: from the query
 * parameters for GET, or from the body through getValues for POST. Synchronous results pass
 * through runMain, which can turn a header/content result into response headers and always wraps
 * the value in R as a map, a list or {value: text}.
 */
package com.af.v4.system.restful.controller;

import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.log.annotation.Log;
import com.af.v4.system.common.log.enums.BusinessType;
import com.af.v4.system.restful.mapper.ResourceMapper;
import com.af.v4.system.restful.service.LogicService;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 业务逻辑Logic接口控制器
 *
 */
@RestController
@RequestMapping("/logic")
public class LogicController {
    private final LogicService logicService;

    //<editor-fold desc="Constructor">
    public LogicController(LogicService logicService) {
        this.logicService = logicService;
    }
    //</editor-fold>

    @Log(title = "调用Logic(GET)", businessType = BusinessType.LOGIC)
    @GetMapping(value = "{logicName}", produces = "application/json")
    public R<Object> runGet(@PathVariable("logicName") String logicName, HttpServletResponse response,
                            HttpServletRequest request) {
        Map<String, String[]> parameterMap = request.getParameterMap();
        // JSONObject wraps each String[] as a JSONArray. So ?a=1&a=2 becomes {"a":["1","2"]}, and
        // a single value still arrives as a one-element array.
        JSONObject params = new JSONObject(parameterMap);
        String values = params.toString();
        return runMain(logicName, values, response);
    }

    @Log(title = "调用Logic", businessType = BusinessType.LOGIC)
    @PostMapping(value = "{logicName}", produces = "application/json")
    public R<Object> run(@PathVariable("logicName") String logicName,
                         @RequestBody String values,
                         HttpServletResponse response,
                         HttpServletRequest request) {
        values = getValues(values, request);
        return runMain(logicName, values, response);
    }

    @Log(title = "MQ调用Logic(GET)", businessType = BusinessType.LOGIC)
    @GetMapping(value = "mq/{logicName}", produces = "application/json")
    public R<Object> mqRunGet(@PathVariable("logicName") String logicName,
                              HttpServletRequest request) throws Exception {
        Map<String, String[]> parameterMap = request.getParameterMap();
        JSONObject params = new JSONObject(parameterMap);
        String values = params.toString();
        return runMQ(logicName, values);
    }

    @Log(title = "MQ调用Logic", businessType = BusinessType.LOGIC)
    @PostMapping(value = "mq/{logicName}", produces = "application/json")
    public R<Object> mqRun(@PathVariable("logicName") String logicName,
                           @RequestBody String values,
                           HttpServletRequest request) throws Exception {
        values = getValues(values, request);
        return runMQ(logicName, values);
    }

    @Log(title = "清理所有缓存", businessType = BusinessType.CLEAR_CACHE)
    @GetMapping(value = "/clearall", produces = "application/json")
    public R<String> clearAllCache() {
        ResourceMapper.clearLogicCache();
        ResourceMapper.clearSqlCache();
        return R.ok("ok");
    }

    //<editor-fold desc="逻辑实现">
    private String getValues(String values, HttpServletRequest request) {
        // A body that does not start with { is wrapped as {str: body, header: {...}}, so the logic
        // also sees every request header. This covers plain text, XML, a JSON array, and JSON with
        // leading whitespace. A body that starts with { passes through unchanged.
        if (!values.startsWith("{")) {
            JSONObject paramJson = new JSONObject();
            paramJson.put("str", values);
            Enumeration<String> headerNames = request.getHeaderNames();
            if (headerNames != null) {
                JSONObject header = new JSONObject();
                while (headerNames.hasMoreElements()) {
                    String headerName = headerNames.nextElement();
                    header.put(headerName, request.getHeader(headerName));
                }
                paramJson.put("header", header);
            }
            values = paramJson.toString();
        }
        return values;
    }

    private R<Object> runMain(String logicName, String values, HttpServletResponse response) {
        Object runResult = logicService.runMain(logicName, values);
        // A logic controls the HTTP response by returning an object with both header and content.
        // Each header entry is set as a response header, and only content becomes the payload.
        if (runResult instanceof JSONObject object && object.has("header") && object.has("content")) {
            JSONObject paramHeader = object.getJSONObject("header");
            for (String key : paramHeader.keySet()) {
                response.setHeader(key, String.valueOf(paramHeader.get(key)));
            }
            runResult = object.get("content");
        }

        Object result;
        // Normalizes the result for R: a JSONObject becomes a Map and a JSONArray a List, a Map or
        // Collection passes unchanged, and anything else is wrapped. For example, a logic result
        // of 5 gives {value: "5"}, and the empty string from LogicService gives {value: ""}.
        if (runResult instanceof JSONObject json) {
            result = json.toMap();
        } else if (runResult instanceof JSONArray array) {
            result = array.toList();
        } else if (runResult instanceof Map || runResult instanceof Collection) {
            result = runResult;
        } else {
            Map<String, Object> objResult = new HashMap<>(1);
            objResult.put("value", runResult.toString());
            result = objResult;
        }
        return R.ok(result);
    }

    private R<Object> runMQ(String logicName, String values) throws RemotingException, InterruptedException, MQClientException {
        // The message uses topic logic, the logic name as its tag, and the parameter string in
        // UTF-8 as its body.
        Message msg = new Message("logic", logicName, values.getBytes(StandardCharsets.UTF_8));
        // A producer is created, started and shut down on every call. The finally block shuts it
        // down even when sending throws.
        MQProducer producer = new DefaultMQProducer("logic_producer");
        producer.start();
        try {
            // One-way send: no broker acknowledgement is awaited, so the reply cannot reflect what
            // the logic did.
            producer.sendOneway(msg);
        } finally {
            producer.shutdown();
        }
        // When the parameters are a JSON object with msg, the first element of that array is
        // echoed back as the response. Otherwise the fixed {value: ok} is returned.
        if (values.startsWith("{")) {
            JSONObject params = new JSONObject(values);
            if (params.has("msg")) {
                return R.ok(params.getJSONArray("msg").get(0));
            }
        }
        Map<String, Object> objResult = new HashMap<>(1);
        objResult.put("value", "ok");
        return R.ok(objResult);
    }
    //</editor-fold>
}
