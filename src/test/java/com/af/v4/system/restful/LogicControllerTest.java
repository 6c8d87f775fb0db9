package com.af.v4.system.restful;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.datasource.url=jdbc:h2:mem:first;MODE=MariaDB;DATABASE_TO_LOWER=TRUE",
        "datasources.second.url=jdbc:h2:mem:second;MODE=MariaDB;DATABASE_TO_LOWER=TRUE"})
class LogicControllerTest {
    static {
        // the broker that stubs/rocketmq/start runs
        System.setProperty("rocketmq.namesrv.addr", "localhost:9876");
    }

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private JdbcTemplate jdbc;
    @LocalServerPort
    private int port;

    private JSONObject post(String logicName, String body) {
        return new JSONObject(rest.postForObject("/logic/" + logicName, body, String.class));
    }

    private Object data(String logicName, String body) {
        JSONObject reply = post(logicName, body);
        assertEquals(200, reply.getInt("code"), reply.toString());
        return reply.get("data");
    }

    @Test
    void postPassesTheBodyAndShapesTheReply() {
        JSONObject unwrapped = (JSONObject) data("echo", "{\"data\": {\"name\": \"ann\"}, \"page\": 1}");
        assertEquals("ann", unwrapped.getString("name"));
        assertEquals(1, new JSONObject(unwrapped.getString("standardData")).getInt("page"));
        assertEquals("{\"page\":1}", data("echo", "{\"page\": 1}").toString());

        JSONObject text = (JSONObject) data("echo", "plain text");
        assertEquals("plain text", text.getString("str"));
        assertEquals("text/plain;charset=UTF-8", text.getJSONObject("header").getString("content-type"));

        assertEquals("Hello ann", ((JSONObject) data("hello", "{\"name\": \"ann\"}")).getString("value"));

        ResponseEntity<String> withHeader = rest.postForEntity("/logic/echo",
                "{\"header\": {\"X-Name\": \"ann\"}, \"content\": [1, 2]}", String.class);
        assertEquals("ann", withHeader.getHeaders().getFirst("X-Name"));
        assertEquals("[1,2]", new JSONObject(withHeader.getBody()).getJSONArray("data").toString());
    }

    @Test
    void getPassesTheQueryParameters() {
        JSONObject reply = new JSONObject(rest.getForObject("/logic/echo?a=1&b=2", String.class));
        assertEquals("{\"a\":[\"1\"],\"b\":[\"2\"]}", reply.getJSONObject("data").toString());
    }

    @Test
    void scriptHasItsContextAndRunsOtherLogic() {
        JSONObject result = (JSONObject) data("context", "{}");
        assertEquals("com.af.v4.system.restful.service.LogicService", result.getString("log"));
        assertEquals(true, result.getBoolean("entity") && result.getBoolean("redis"));
        int plugin = result.getInt("plugin");
        assertEquals(plugin + 1, ((JSONObject) data("context", "{}")).getInt("plugin"));
        assertEquals(1, result.getJSONObject("json").getInt("a"));
        assertEquals("<a>1</a>", result.getJSONObject("xml").getString("xml"));
        assertEquals("[1,2]", result.getJSONObject("array").getJSONArray("arr").toString());
    }

    @Test
    void scriptRunsRegisteredSql() {
        JSONObject result = (JSONObject) data("users", "{\"minAge\": 20}");
        assertEquals("[{\"name\":\"bob\",\"age\":25},{\"name\":\"cid\",\"age\":30}]", result.getJSONArray("all").toString());
        assertEquals("[{\"name\":\"cid\",\"age\":30}]", result.getJSONArray("page").toString());
        assertEquals(55, result.getJSONObject("sumsArray").getInt("age"));
        assertEquals(2, result.getJSONObject("sumsArray").getInt("n"));
        assertEquals(55, result.getJSONObject("sumsObject").getInt("ages"));
        assertEquals(2, result.getInt("updated"));
        assertEquals(26, result.getJSONArray("raised").getJSONObject(0).getInt("age"));
        assertEquals("select name, age from t_user where age > 20 order by name", result.getString("sql"));
    }

    @Test
    void logicWithDataSourceReadsThatDatabase() {
        assertEquals("[{\"db\":\"first\"}]", data("database", "{}").toString());
        assertEquals("[{\"db\":\"second\"}]", data("secondDatabase", "{}").toString());
    }

    @Test
    void errorsReachTheCaller() {
        assertEquals("业务逻辑未找到: nothing", post("nothing", "{}").getString("message"));
        assertEquals("logic/lost.logic.文件无配置", post("lost", "{}").getString("message"));
        assertEquals("bad throw", post("fail", "{\"kind\": \"throw\"}").getString("message"));
        assertEquals("sql语句未注册！unknown", post("fail", "{\"kind\": \"sql\"}").getString("message"));
        JSONObject other = post("fail", "{\"kind\": \"other\"}");
        assertEquals(500, other.getInt("status"));
        assertEquals("服务器内部错误", other.getString("message"));

        Integer ages = jdbc.queryForObject("select sum(age) from t_user", Integer.class);
        assertEquals("rolled back", post("fail", "{\"kind\": \"update\", \"minAge\": 0}").getString("message"));
        assertEquals(ages, jdbc.queryForObject("select sum(age) from t_user", Integer.class));
    }

    @Test
    void clearAllRereadsChangedFiles() throws Exception {
        Path root = new ClassPathResource("module.json").getFile().toPath().getParent();
        Files.writeString(root.resolve("logic/changing.logic"), "'logic 1, ' + sql.getSQL('changing', data)");
        Files.writeString(root.resolve("sql/changing.sql"), "'sql 1'");
        assertEquals("logic 1, sql 1", ((JSONObject) data("changing", "{}")).getString("value"));
        Files.writeString(root.resolve("logic/changing.logic"), "'logic 2, ' + sql.getSQL('changing', data)");
        Files.writeString(root.resolve("sql/changing.sql"), "'sql 2'");
        assertEquals("logic 1, sql 1", ((JSONObject) data("changing", "{}")).getString("value"));

        assertEquals("ok", new JSONObject(rest.getForObject("/logic/clearall", String.class)).getString("data"));
        assertEquals("logic 2, sql 2", ((JSONObject) data("changing", "{}")).getString("value"));
    }

    @Test
    void remoteRunCallsAnotherService() {
        JSONObject reply = (JSONObject) data("remote", "{\"port\": " + port + "}");
        assertEquals(200, reply.getInt("code"));
        assertEquals("Hello remote", reply.getJSONObject("data").getString("value"));
    }

    @Test
    void mqHandsTheCallToRocketMq() throws Exception {
        String logicName = "mq" + System.currentTimeMillis();
        String body = "{\"msg\": [\"hi\"], \"to\": \"ann\"}";
        String overMaxSize = "{\"msg\": [\"" + "x".repeat(5 << 20) + "\"]}";
        assertEquals(500, new JSONObject(rest.postForObject("/logic/mq/" + logicName, overMaxSize, String.class)).getInt("status"));
        assertEquals(false, Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("PullMessageService")));
        assertEquals("hi", new JSONObject(rest.postForObject("/logic/mq/" + logicName, body, String.class)).getString("data"));
        assertEquals("{\"value\":\"ok\"}", new JSONObject(rest.getForObject("/logic/mq/" + logicName + "?a=1", String.class)).getJSONObject("data").toString());

        BlockingQueue<MessageExt> received = new LinkedBlockingQueue<>();
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(logicName);
        consumer.setConsumeFromWhere(ConsumeFromWhere.CONSUME_FROM_FIRST_OFFSET);
        consumer.subscribe("logic", logicName);
        consumer.registerMessageListener((MessageListenerConcurrently) (messages, context) -> {
            received.addAll(messages);
            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
        });
        consumer.start();
        try {
            Set<String> bodies = new HashSet<>();
            for (int i = 0; i < 2; i++) {
                MessageExt message = received.poll(60, TimeUnit.SECONDS);
                assertEquals(logicName, message.getTags());
                bodies.add(new String(message.getBody(), StandardCharsets.UTF_8));
            }
            assertEquals(Set.of(body, "{\"a\":[\"1\"]}"), bodies);
        } finally {
            consumer.shutdown();
        }
    }
}
