/*
 * Exercises the north subscription endpoints and the south testPush endpoint through MockMvc, with
 * an embedded Kafka broker and a local JDK HttpServer acting as subscribers. Subscriptions are
 * built by map and sub, posted as JSON, and then checked by reading cb_api_subscriber directly
 * through JdbcTemplate. Pushes are checked against the bodies the HTTP receiver recorded in got,
 * or against what a Kafka consumer reads back. The receiver and got are static and shared by every
 * test, so dropOwnRows clears them and this class's rows after each test, while @Sql loads
 * product.sql before each one. HTTP deliveries are asserted as soon as testPush answers, so those
 * tests expect the push to be delivered before the reply.
 */
package com.ai.bss.terminal.northinterface;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.*;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.kafka.test.rule.EmbeddedKafkaRule;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.util.StreamUtils;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@Sql("/product.sql")
public class SubscribeAndPushJobsTest {
    /**
     * ME is sent as customerId with every subscription, and dropOwnRows deletes subscriber rows
     * whose SUBSCRIBER_NAME is ME.
     */
    private static final String N = "/dmp/terminalNorthApi", S = "/dmp/terminalSouthApi", ME = "sub5";
    /** devices of this class alone (no res_terminal row is needed for a push) */
    private static final String D = "950500001", D2 = "950500002";

    /**
     * Starts one broker with controlled shutdown, once for the class, and creates topic sub5-alarm
     * up front; its broker list goes into the parameters of every Kafka subscription.
     */
    @ClassRule
    public static EmbeddedKafkaRule kafka = new EmbeddedKafkaRule(1, true, "sub5-alarm");

    /** a live HTTP subscriber: the bodies it was sent, by path */
    private static HttpServer srv;
    /**
     * Bodies are keyed by request path. The handler adds to these lists on HttpServer threads
     * while tests read them on the test thread, so the map is concurrent and each list is a
     * synchronized Vector.
     */
    private static final Map<String, List<String>> got = new ConcurrentHashMap<>();

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate db;

    @BeforeClass
    public static void startReceiver() throws Exception {
        // Port 0 lets the system pick a free port, which live reads back; a backlog of 0 takes the
        // system default.
        srv = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        // A single context at / catches every path and records each body as UTF-8 text under that
        // path.
        srv.createContext("/", ex -> {
            got.computeIfAbsent(ex.getRequestURI().getPath(), k -> new Vector<>())
                    .add(new String(StreamUtils.copyToByteArray(ex.getRequestBody()), StandardCharsets.UTF_8));
            // The declared length of 2 matches the "ok" written next; close ends the exchange so
            // the sender gets a complete reply.
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("ok".getBytes());
            ex.close();
        });
        srv.start();
    }

    @AfterClass
    public static void stopReceiver() {
        srv.stop(0);
    }

    @After
    public void dropOwnRows() {
        db.update("DELETE FROM cb_api_subscriber WHERE SUBSCRIBER_NAME = ?", ME);
        db.update("DELETE FROM cb_subscriber_message_test WHERE PARAMS LIKE 'sub5-%'");
        got.clear();
    }

    private static String live(String path) {
        return "http://localhost:" + srv.getAddress().getPort() + "/sub5/" + path;
    }

    private List<String> at(String path) {
        // Returns an empty list when nothing arrived at that path, so size and isEmpty checks need
        // no null check.
        return got.getOrDefault("/sub5/" + path, Collections.emptyList());
    }

    private String send(MockHttpServletRequestBuilder rb, Object body) throws Exception {
        // A String is sent as it is, which allows raw JSON or an empty body; anything else is
        // serialized with fastjson. The raw reply bytes are decoded as UTF-8 so the Chinese result
        // messages compare equal whatever charset the response declares.
        rb.contentType(MediaType.APPLICATION_JSON).content(body instanceof String ? (String) body : JSON.toJSONString(body));
        return new String(mvc.perform(rb).andReturn().getResponse().getContentAsByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Takes alternating keys and values. An odd count throws ArrayIndexOutOfBoundsException,
        // and a repeated key keeps its later value.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private JSONObject json(String url, Object... kv) throws Exception {
        return JSON.parseObject(send(post(url), map(kv)));
    }

    /** a subscription of this class; the parameters are the subscribeUrl or the Kafka topic */
    private JSONObject sub(String path, String target, String dataType, String type, String param, Object... more)
            throws Exception {
        // HTTP subscriptions carry only subscribeUrl; any other type gets the embedded broker list
        // plus the topic. The fixed keys come first and more is appended after them, so a key
        // repeated in more overrides the fixed value inside map.
        Object p = type.equals("HTTP") ? map("subscribeUrl", param)
                : map("kafkaServers", kafka.getEmbeddedKafka().getBrokersAsString(), "kafkaTopic", param);
        Object[] kv = {"targetValue", target, "subscriberDataType", dataType, "subscribeType", type, "parameters", p,
                "customerId", ME, "subscribeTarget", "0"};
        List<Object> all = new ArrayList<>(Arrays.asList(kv));
        all.addAll(Arrays.asList(more));
        return json(N + path, all.toArray());
    }

    private long id(String path, String target, String dataType, String type, String param) throws Exception {
        // Fails the test unless the call succeeded, then reads data.subscriberId as a long. This
        // suits only calls that return a single id.
        return ok(sub(path, target, dataType, type, param)).getJSONObject("data").getLongValue("subscriberId");
    }

    private Map<String, Object> row(long id) {
        List<Map<String, Object>> r = db.queryForList("SELECT * FROM cb_api_subscriber WHERE API_SUBSCRIBER_ID = ?", id);
        // Returns null once the row is gone, which the replace and cancel tests rely on.
        return r.isEmpty() ? null : r.get(0);
    }

    private static JSONObject ok(JSONObject r) {
        // The whole reply is the failure message, so a refused call shows its resultMsg.
        assertTrue(r.toJSONString(), r.getBoolean("success"));
        return r;
    }

    private static void error(JSONObject r, String msg) {
        assertFalse(r.toJSONString(), r.getBoolean("success"));
        assertEquals(msg, r.getString("resultMsg"));
    }

    private String push(Object... kv) throws Exception {
        return send(post(S + "/testPush"), map(kv));
    }

    /** reads the topic from its start */
    private static KafkaConsumer<String, String> consumer(String topic) {
        // Uses group ME without auto commit and starts from the earliest offset, so records
        // written before the consumer subscribed are still read.
        Map<String, Object> props = KafkaTestUtils.consumerProps(ME, "false", kafka.getEmbeddedKafka());
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        KafkaConsumer<String, String> c = new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer());
        kafka.getEmbeddedKafka().consumeFromAnEmbeddedTopic(c, topic);
        return c;
    }

    @Test
    public void realTimeSubscriptionsAreSavedUnderTheirApiNames() throws Exception {
        // Pairs each endpoint with the API_NAME it must be stored under; each endpoint gets one
        // HTTP and one Kafka subscription for device D.
        String[][] jobs = {{"/realTime-device-info", "uploadInfo"}, {"/realTime-device-fault", "uploadFault"},
                {"/realTime-device-alarm", "uploadAlarm"}, {"/realTime-device-status", "online-offline"}};
        for (String[] job : jobs) {
            Map<String, Object> http = row(id(job[0], D, "1", "HTTP", live("h")));
            assertEquals(job[1], http.get("API_NAME"));
            assertEquals("HTTP", http.get("API_SUBSCRIBER_TYPE"));
            assertEquals(live("h"), http.get("URL"));
            Map<String, Object> kf = row(id(job[0], D, "1", "KAFKA", "sub5-k"));
            assertEquals(job[1], kf.get("API_NAME"));
            assertEquals("KAFKA", kf.get("API_SUBSCRIBER_TYPE"));
            // A Kafka subscription keeps its parameters as JSON text in PARAMS, including the
            // topic and the broker list.
            JSONObject params = JSON.parseObject((String) kf.get("PARAMS"));
            assertEquals("sub5-k", params.getString("kafkaTopic"));
            assertEquals(kafka.getEmbeddedKafka().getBrokersAsString(), params.getString("kafkaServers"));
        }
    }

    @Test
    public void sameSubscriptionReplacesTheOldOneAndEmptyTargetIsRefused() throws Exception {
        for (String type : new String[]{"HTTP", "KAFKA"}) {
            // For each type, first and second share target, dataType, type and parameter, so
            // second must replace first; other differs only in having dataType 2 and must survive.
            long first = id("/realTime-device-alarm", D, "4", type, live("r"));
            long other = id("/realTime-device-alarm", D, "2", type, live("r"));
            long second = id("/realTime-device-alarm", D, "4", type, live("r"));
            assertNull(row(first));
            assertNotNull(row(second));
            assertNotNull(row(other));
        }
        error(sub("/realTime-device-info", "", "1", "HTTP", live("r")), "参数不得为空!");
    }

    @Test
    public void addSubscribeSavesEachApiOrUpdatesTheGivenOne() throws Exception {
        // The two names give two rows. Their ids come back as one space-separated string, one id
        // per name in the names' order, and the string is trimmed before it is split.
        JSONObject r = ok(sub("/addSubscribe", D, "4", "HTTP", live("a"), "apiName", "uploadInfo,online-offline"));
        String[] ids = r.getJSONObject("data").getString("subscriberId").trim().split(" ");
        assertEquals(2, ids.length);
        assertEquals("uploadInfo", row(Long.parseLong(ids[0])).get("API_NAME"));
        assertEquals("online-offline", row(Long.parseLong(ids[1])).get("API_NAME"));

        // With a subscriberId given, that row is updated in place: it keeps its id and its URL
        // becomes live("b").
        ok(sub("/addSubscribe", D, "4", "HTTP", live("b"), "apiName", "uploadInfo", "subscriberId", ids[0]));
        assertEquals(live("b"), row(Long.parseLong(ids[0])).get("URL"));
        String same = ok(sub("/addSubscribe", D, "4", "HTTP", live("b"), "apiName", "uploadInfo", "subscriberId", ids[0]))
                .getJSONObject("data").getString("subscriberId");
        assertEquals(live("b"), row(Long.parseLong(same)).get("URL"));

        // An unknown name fails the whole call, whether it sits in a list or is sent with a
        // subscriberId.
        error(sub("/addSubscribe", D, "4", "HTTP", live("a"), "apiName", "uploadInfo,upload"), "订阅服务不合法");
        error(sub("/addSubscribe", D, "4", "HTTP", live("a"), "apiName", "upload", "subscriberId", ids[0]), "订阅服务不合法");
    }

    @Test
    public void cancelSubscription() throws Exception {
        long id = id("/realTime-device-info", D, "1", "HTTP", live("c"));
        // Without a subscriberId the cancel is refused and the row must remain; the id is then
        // sent as a string.
        error(json(N + "/subscriber", "customerId", ME), "参数不得为空!");
        assertNotNull(row(id));
        ok(json(N + "/subscriber", "subscriberId", id + "", "customerId", ME));
        assertNull(row(id));
    }

    @Test
    public void findSubscribeForPageListsProductSubscriptionsPaged() throws Exception {
        Set<Long> mine = new HashSet<>();
        // Creates four subscriptions on target 9001 whose URL or topic contains sub5-page, plus
        // one on device D that the targetValue filter must leave out.
        for (String api : new String[]{"/realTime-device-info", "/realTime-device-alarm", "/realTime-device-fault"})
            mine.add(id(api, "9001", "1", "HTTP", live("sub5-page")));
        mine.add(id("/realTime-device-status", "9001", "1", "KAFKA", "sub5-page-k"));
        id("/realTime-device-info", D, "1", "HTTP", live("sub5-page"));

        Map<String, Object> filter = map("targetValue", "9001", "url", "sub5-page");
        // Without pageNumber the first page comes back with three rows and total 4, so page 2 must
        // hold the last of the four ids.
        JSONObject first = ok(JSON.parseObject(send(post(N + "/findSubscribeForPage"),
                map("businessParams", filter, "pageSize", 3))));
        assertEquals(4, first.getIntValue("total"));
        JSONObject second = ok(JSON.parseObject(send(post(N + "/findSubscribeForPage"),
                map("businessParams", filter, "pageSize", 3, "pageNumber", 2))));
        assertEquals(4, second.getIntValue("total"));
        JSONArray rows = first.getJSONArray("data");
        assertEquals(3, rows.size());
        rows.addAll(second.getJSONArray("data"));
        Set<Long> listed = new HashSet<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject s = rows.getJSONObject(i);
            listed.add(s.getLong("subscribeId"));
            assertEquals("温湿度传感器", s.getString("specName"));
            assertEquals("正常", s.getString("statusStr"));
        }
        assertEquals(mine, listed);

        // A Kafka subscription is found by its topic, and its url field must contain that topic; a
        // topic filter combined with type HTTP is refused.
        JSONObject k = ok(JSON.parseObject(send(post(N + "/findSubscribeForPage"),
                map("businessParams", map("subscribeType", "KAFKA", "topic", "sub5-page-k")))));
        JSONObject ks = k.getJSONArray("data").getJSONObject(0);
        assertEquals("在线离线", ks.getString("apiNameStr"));
        assertTrue(ks.getString("url").contains("sub5-page-k"));
        error(JSON.parseObject(send(post(N + "/findSubscribeForPage"),
                map("businessParams", map("subscribeType", "HTTP", "topic", "t")))), "topic不合法");
    }

    @Test
    public void findSubscribeDataGivesTheFiveNewest() throws Exception {
        // Inserts six rows dated 2099 at seconds 01 to 06, so they sort ahead of rows with earlier
        // dates; the string built here is valid only while i stays at or below 9.
        for (int i = 1; i <= 6; i++)
            db.update("INSERT INTO cb_subscriber_message_test (PARAMS, SUBSCRIBER_DATA, CREATE_DATE) VALUES (?, 'x', ?)",
                    "sub5-" + i, Timestamp.valueOf("2099-01-01 00:00:0" + i));
        // A GET with an empty body must return five rows newest first, sub5-6 down to sub5-2,
        // leaving out sub5-1.
        JSONArray data = ok(JSON.parseObject(send(get(N + "/findSubscribeData"), ""))).getJSONArray("data");
        assertEquals(5, data.size());
        for (int i = 0; i < 5; i++) assertEquals("sub5-" + (6 - i), data.getJSONObject(i).getString("params"));
    }

    @Test
    public void receiveSubscribeDataEchoesTheBody() throws Exception {
        // The south endpoint must answer with exactly the body it received.
        assertEquals("{\"warnId\":\"w\"}", send(post(S + "/receiveSubscribeData"), "{\"warnId\":\"w\"}"));
    }

    @Test
    public void pushReachesSubscribersOfTopicAndDataTypeOverHttp() throws Exception {
        // Each of these subscribers differs from the alarm one in a single respect: target 9001
        // (the resourceSpecId of the pushes), dataType, or API.
        id("/realTime-device-alarm", D, "4", "HTTP", live("alarm"));
        id("/realTime-device-alarm", "9001", "4", "HTTP", live("productAlarm"));
        id("/realTime-device-alarm", D, "1", "HTTP", live("alarmRaw"));
        id("/realTime-device-info", D, "4", "HTTP", live("infoAlarm"));
        id("/realTime-device-info", D, "2", "HTTP", live("point"));
        id("/realTime-device-info", D, "1", "HTTP", live("raw"));

        // The warnId push must reach alarm and productAlarm with identical bodies, alarm only
        // once, and must reach neither alarmRaw nor infoAlarm.
        assertEquals("ok", push("warnId", "w1", "eventSpecId", 5002, "resourceSpecId", 9001, "resourceId", D));
        assertEquals("w1", JSON.parseObject(at("alarm").get(0)).getString("warnId"));
        assertEquals(at("alarm"), at("productAlarm"));
        assertEquals(1, at("alarm").size());
        // Across this push and the terminalEventId push, point and raw must each get exactly one
        // body; point keeps detailInfo as text.
        assertEquals("ok", push("dataPointId", 77, "eventSpecId", 5001, "resourceSpecId", 9001, "resourceId", D,
                "detailInfo", "{\"temperature\":21}"));
        JSONObject point = JSON.parseObject(at("point").get(0));
        assertEquals(77, point.getIntValue("dataPointId"));
        assertEquals("{\"temperature\":21}", point.getString("detailInfo"));
        assertEquals("ok", push("terminalEventId", 88, "eventSpecId", 5001, "resourceSpecId", 9001, "resourceId", D));
        JSONObject raw = JSON.parseObject(at("raw").get(0));
        assertEquals(88, raw.getIntValue("terminalEventId"));
        assertEquals(D, raw.getString("resourceId"));
        assertEquals(1, at("raw").size());
        assertEquals(1, at("point").size());
        assertTrue(at("alarmRaw").isEmpty());
        assertTrue(at("infoAlarm").isEmpty());

        // A push with eventSpecId 5004 must be refused with this message.
        error(JSON.parseObject(push("warnId", "w2", "eventSpecId", 5004, "resourceSpecId", 9001, "resourceId", D)),
                "订阅服务不存在");
    }

    @Test
    public void pushReachesKafkaSubscriber() throws Exception {
        // Uses device D2 and the topic created by the class rule. getSingleRecord fails unless
        // exactly one record is there, and no other test writes to sub5-alarm.
        id("/realTime-device-alarm", D2, "4", "KAFKA", "sub5-alarm");
        assertEquals("ok", push("warnId", "wk", "eventSpecId", 5002, "resourceSpecId", 9001, "resourceId", D2));
        try (KafkaConsumer<String, String> c = consumer("sub5-alarm")) {
            ConsumerRecord<String, String> r = KafkaTestUtils.getSingleRecord(c, "sub5-alarm");
            JSONObject alarm = JSON.parseObject(r.value());
            assertEquals("wk", alarm.getString("warnId"));
            assertEquals(D2, alarm.getString("resourceId"));
        }
    }

    @Test
    public void httpSubscriberIsDroppedAfterThreeFailedPushes() throws Exception {
        int closed;
        // Binds a free port and closes it at once, leaving a local URL that refuses connections.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        long dead = id("/realTime-device-fault", D, "4", "HTTP", "http://localhost:" + closed + "/sub5");
        id("/realTime-device-fault", D, "4", "HTTP", live("alive"));
        for (int i = 0; i < 3; i++)
            assertEquals("ok", push("warnId", "f" + i, "eventSpecId", 5003, "resourceSpecId", 9001, "resourceId", D));
        // After three failed deliveries, dead is pointed at the receiver. The fourth push must not
        // reach revived, while alive must get all four bodies.
        db.update("UPDATE cb_api_subscriber SET URL = ? WHERE API_SUBSCRIBER_ID = ?", live("revived"), dead);
        assertEquals("ok", push("warnId", "f3", "eventSpecId", 5003, "resourceSpecId", 9001, "resourceId", D));
        assertEquals(4, at("alive").size());
        assertTrue(at("revived").isEmpty());
    }

    @Test
    public void httpPushClosesItsConnection() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            id("/realTime-device-fault", D, "4", "HTTP", "http://localhost:" + s.getLocalPort() + "/sub5");
            // Acts as the subscriber by hand. It reads headers up to the blank line, skips the
            // body by its Content-Length, answers 200 with ok, and then reads once more.
            FutureTask<Integer> afterAnswer = new FutureTask<>(() -> {
                try (Socket c = s.accept()) {
                    // Limits each read to five seconds, so a sender that keeps the connection open
                    // fails the test through afterAnswer.get instead of hanging it.
                    c.setSoTimeout(5000);
                    // ISO-8859-1 maps each byte to one char, so skip(length) passes over exactly
                    // the body's bytes; 15 is the length of "content-length:".
                    BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
                    int length = 0;
                    for (String h = in.readLine(); !h.isEmpty(); h = in.readLine())
                        if (h.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(h.substring(15).trim());
                    in.skip(length);
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nok".getBytes());
                    // A result of -1 means the sender closed the connection after reading the
                    // reply.
                    return in.read();
                }
            });
            new Thread(afterAnswer).start();
            assertEquals("ok", push("warnId", "c1", "eventSpecId", 5003, "resourceSpecId", 9001, "resourceId", D));
            assertEquals(-1, (int) afterAnswer.get());
        }
    }

    @Test
    public void kafkaSubscriberIsDroppedAfterThreeFailedSends() throws Exception {
        // sub5-small accepts messages of at most 10 bytes, so the broker refuses every alarm sent
        // there; sub5-fault has no such limit.
        kafka.getEmbeddedKafka().addTopics(new NewTopic("sub5-fault", 1, (short) 1),
                new NewTopic("sub5-small", 1, (short) 1).configs(Collections.singletonMap("max.message.bytes", "10")));
        long refused = id("/realTime-device-fault", D2, "4", "KAFKA", "sub5-small");
        id("/realTime-device-fault", D2, "4", "KAFKA", "sub5-fault");
        for (int i = 0; i < 3; i++)
            assertEquals("ok", push("warnId", "k" + i, "eventSpecId", 5003, "resourceSpecId", 9001, "resourceId", D2));
        // Moves the refused subscription onto the working topic. If it still got pushes,
        // sub5-fault would hold five records instead of four.
        db.update("UPDATE cb_api_subscriber SET PARAMS = REPLACE(PARAMS, 'sub5-small', 'sub5-fault') WHERE API_SUBSCRIBER_ID = ?", refused);
        assertEquals("ok", push("warnId", "k3", "eventSpecId", 5003, "resourceSpecId", 9001, "resourceId", D2));
        try (KafkaConsumer<String, String> c = consumer("sub5-fault")) {
            assertEquals(4, KafkaTestUtils.getRecords(c).count());
        }
    }
}
