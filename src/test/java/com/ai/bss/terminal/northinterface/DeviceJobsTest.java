/*
 * Integration tests of device registration, update, detail, property, listing, status, search and
 * deletion through the north and south endpoints, checking both the JSON responses and the rows
 * written. Each test runs after product.sql, relies on products 9001 and 9002, and lays out its
 * own devices with fixed ids through device or ownProduct, deleting any earlier row first so the
 * tests can run again. Responses are parsed with fastjson. error asserts a refused result and its
 * message, and ok asserts a successful one. refusedByDb expects a value too long for its column,
 * which surfaces as an exception rather than as a response.
 */
package com.ai.bss.terminal.northinterface;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.util.NestedServletException;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@Sql("/product.sql")
public class DeviceJobsTest {
    /**
     * North and south path prefixes.
     */
    private static final String N = "/dmp/terminalNorthApi", S = "/dmp/terminalSouthApi";
    /** a product of this class alone, so that its device counts are exact */
    private static final long P = 9303;

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate db;

    /**
     * The body is decoded as UTF-8 explicitly, so the Chinese messages compare correctly whatever
     * encoding the response declares.
     */
    private JSONObject call(MockHttpServletRequestBuilder rb) throws Exception {
        byte[] body = mvc.perform(rb).andReturn().getResponse().getContentAsByteArray();
        return JSON.parseObject(new String(body, StandardCharsets.UTF_8));
    }

    /**
     * Builds a map from alternating keys and values; an odd count of arguments fails with an index
     * out of bounds, and a later duplicate key replaces an earlier one.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private JSONObject json(String url, Object... kv) throws Exception {
        // POSTs the pairs as one JSON object.
        return call(post(url).contentType(MediaType.APPLICATION_JSON).content(JSON.toJSONString(map(kv))));
    }

    private static void error(JSONObject r, String msg) {
        // The full response is the assertion message, so a failing check shows what came back.
        assertFalse(r.toJSONString(), r.getBoolean("success"));
        assertEquals(msg, r.getString("resultMsg"));
    }

    /** a value longer than its column: the database refuses it, and that is no success */
    private void refusedByDb(String url, Object... kv) throws Exception {
        // MockMvc rethrows an unhandled controller exception as NestedServletException, and the
        // DataIntegrityViolationException inside it is the database's refusal. If the call returns
        // normally, fail reports the body, and its AssertionError is not caught here.
        try {
            fail(json(url, kv).toJSONString());
        } catch (NestedServletException e) {
            assertTrue(e.getCause() instanceof DataIntegrityViolationException);
        }
    }

    private static JSONObject ok(JSONObject r) {
        // Returns the response so that a test can chain into its data.
        assertTrue(r.toJSONString(), r.getBoolean("success"));
        return r;
    }

    private void device(long id, long spec, String name, String sn, String imei, long created) {
        // Deleting first lets the same id be inserted on every run; each device gets a fixed
        // secret and states 1001 and 1011, and imei may be null.
        db.update("DELETE FROM res_terminal WHERE RESOURCE_ID = ?", id);
        db.update("INSERT INTO res_terminal (RESOURCE_ID, RESOURCE_NAME, RESOURCE_SECRET, SPEC_ID, RES_STATE, MGMT_STATE,"
                + " IMEI, TERMINAL_SN, CREATE_DATE) VALUES (?, ?, 's', ?, 1001, 1011, ?, ?, ?)",
                id, name, spec, imei, sn, new Timestamp(created));
    }

    private int count(String table, long id) {
        // Counts the rows of the given table for one RESOURCE_ID.
        return db.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE RESOURCE_ID = ?", Integer.class, id);
    }

    /** product P with three devices, newest last */
    private void ownProduct() {
        // Devices go before the spec rows, clearing earlier runs; the product is then recreated
        // with name dj and key pk-dj.
        db.update("DELETE FROM res_terminal WHERE SPEC_ID = ?", P);
        db.update("DELETE FROM cb_spec WHERE SPEC_ID = ?", P);
        db.update("DELETE FROM res_resource_spec WHERE SPEC_ID = ?", P);
        db.update("INSERT INTO cb_spec (SPEC_ID, SPEC_NAME) VALUES (?, 'dj')", P);
        db.update("INSERT INTO res_resource_spec (SPEC_ID, PRODUCT_KEY, PHYSICAL_PROTOCOL) VALUES (?, 'pk-dj', 2001)", P);
        // Ids 930300001 to 930300003 are created one second apart, so 930300003 is the newest.
        for (int i = 1; i <= 3; i++) device(930300000L + i, P, "djft-" + i, "djft-sn-" + i, null, 1600000000000L + i * 1000);
    }

    @Test
    public void registerSavesDeviceWithNewIdAndSecret() throws Exception {
        // Registration without an id: the server creates an id and a secret and returns them with
        // the product key and customer of product 9001.
        JSONObject d = ok(json(N + "/device", "productId", "9001", "deviceName", "dj-reg", "terminalSN", "dj-reg-sn"))
                .getJSONObject("data");
        assertEquals("pk-th|1", d.getString("productKey") + "|" + d.getString("customerId"));
        Map<String, Object> row = db.queryForMap("SELECT * FROM res_terminal WHERE RESOURCE_ID = ?", d.getLong("deviceId"));
        // createTime must be the stored CREATE_DATE, formatted to the second.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(row.get("CREATE_DATE")), d.getString("createTime"));
        assertEquals("dj-reg", row.get("RESOURCE_NAME"));
        assertEquals(d.getString("deviceSecret"), row.get("RESOURCE_SECRET"));
        // The secret returned is the one stored, and it is not empty.
        assertFalse(d.getString("deviceSecret").isEmpty());
    }

    @Test
    public void registerRefusesBadParams() throws Exception {
        // Each call misses or breaks one parameter in turn: empty product id, non-numeric product
        // id, no name, no serial number.
        error(json(N + "/device", "productId", "", "deviceName", "x", "terminalSN", "x"), "产品ID不能为空");
        error(json(N + "/device", "productId", "p1", "deviceName", "x", "terminalSN", "x"), "非法的产品ID，不能注册设备!");
        error(json(N + "/device", "productId", "9001", "terminalSN", "x"), "设备名称不能为空");
        error(json(N + "/device", "productId", "9001", "deviceName", "x"), "设备序列号不能为空");
        // %201s pads "n" to 201 characters, longer than the name column, so the insert itself
        // fails.
        refusedByDb(N + "/device", "productId", "9001", "deviceName", String.format("%201s", "n"), "terminalSN", "dj-long-sn");
    }

    @Test
    public void registerOnLwm2mChecksImei() throws Exception {
        // Product 9002 needs an IMEI: missing, non-digit and 5-digit values are refused, the last
        // by the same 15-17 rule that TerminalService.checkIMEI applies.
        error(json(N + "/device", "productId", "9002", "deviceName", "x", "terminalSN", "x"), "imei不能为空");
        error(json(N + "/device", "productId", "9002", "deviceName", "x", "terminalSN", "x", "imei", "86300a"), "imei只能是数字!");
        error(json(N + "/device", "productId", "9002", "deviceName", "x", "terminalSN", "x", "imei", "86300"), "IMEI长度必须为15-17位");
        // A 15-digit IMEI is accepted; registering it a second time is refused as already present.
        ok(json(N + "/device", "productId", "9002", "deviceName", "dj-nb", "terminalSN", "dj-nb-sn", "imei", "863033000000001"));
        error(json(N + "/device", "productId", "9002", "deviceName", "x", "terminalSN", "x", "imei", "863033000000001"), "imei已存在");
    }

    @Test
    public void dynamicRegistrationRegistersUnderImeiOnce() throws Exception {
        String imei = "863033000000002";
        // The check code comes from getStringSum over product id, IMEI, product key pk-th, name
        // and serial number joined in that order, and the registration below accepts it.
        String code = ok(call(get(S + "/getStringSum").param("str", "9001" + imei + "pk-thdj-dyndj-dyn-sn")))
                .getJSONObject("data").getString("checkValue");
        Object[] body = {"productId", "9001", "imei", imei, "deviceName", "dj-dyn", "terminalSN", "dj-dyn-sn", "checkCode", code};
        // Dynamic registration uses the IMEI itself as the device id.
        JSONObject d = ok(json(S + "/dynamicRegistrationDevice", body)).getJSONObject("data");
        assertEquals(imei, d.getString("deviceId"));
        assertNotNull(d.getString("deviceSecret"));
        assertEquals(d.getString("deviceSecret"), db.queryForObject(
                "SELECT RESOURCE_SECRET FROM res_terminal WHERE RESOURCE_ID = ?", String.class, Long.parseLong(imei)));
        // A second identical call returns the same id and secret and adds no row.
        JSONObject again = ok(json(S + "/dynamicRegistrationDevice", body)).getJSONObject("data");
        assertEquals(imei, again.getString("deviceId"));
        assertEquals(d.getString("deviceSecret"), again.getString("deviceSecret"));
        assertEquals(1, count("res_terminal", Long.parseLong(imei)));
        // body[9] is the checkCode value; replacing it with "00" or "01", whichever differs from
        // the right code, must fail the check.
        body[9] = code.equals("00") ? "01" : "00";
        error(json(S + "/dynamicRegistrationDevice", body), "设备动态注册校验失败");
    }

    @Test
    public void updateDeviceStoresFieldsAndRefusesTakenSnOrUnknownDevice() throws Exception {
        // Two devices of product 9001; the second holds the serial number that the first later
        // tries to take.
        device(930310001L, 9001, "dj-up", "dj-up-sn", null, 1600000000000L);
        device(930310002L, 9001, "dj-up2", "dj-up2-sn", null, 1600000000000L);
        // Coordinates are stored in res_position and linked through POSITION_ID, hence the join
        // below.
        ok(json(N + "/updateDevice", "productId", "9001", "deviceId", "930310001", "deviceName", "dj-up-new",
                "terminalSN", "dj-up-sn-new", "remarks", "r", "ip", "127.0.0.1", "port", "5683",
                "longitude", "116.4", "latitude", "39.9"));
        Map<String, Object> row = db.queryForMap("SELECT t.*, p.LONGITUDE, p.LATITUDE FROM res_terminal t"
                + " JOIN res_position p ON p.POSITION_ID = t.POSITION_ID WHERE t.RESOURCE_ID = 930310001");
        assertEquals("dj-up-new|dj-up-sn-new|r|127.0.0.1|5683|116.4|39.9", row.get("RESOURCE_NAME") + "|" + row.get("TERMINAL_SN")
                + "|" + row.get("REMARKS") + "|" + row.get("IP") + "|" + row.get("PORT") + "|" + row.get("LONGITUDE") + "|" + row.get("LATITUDE"));
        // A serial number held by another device is refused.
        error(json(N + "/updateDevice", "productId", "9001", "deviceId", "930310001", "deviceName", "x",
                "terminalSN", "dj-up2-sn"), "设备序列号已存在");
        // An id with no row is refused as unknown.
        error(json(N + "/updateDevice", "productId", "9001", "deviceId", "930319999", "deviceName", "x",
                "terminalSN", "dj-none-sn"), "设备不存在");
        // The device keeps its own serial number, which the uniqueness check allows, so the
        // failure comes only from the 501-character remarks.
        refusedByDb(N + "/updateDevice", "productId", "9001", "deviceId", "930310001", "deviceName", "x",
                "terminalSN", "dj-up-sn-new", "remarks", String.format("%501s", "r"));
    }

    @Test
    public void deviceDetailByIdAndImeiAndSimpleDetail() throws Exception {
        // Registered on 9002 with an IMEI, coordinates and remarks, so every lookup below has
        // data.
        String id = ok(json(N + "/device", "productId", "9002", "deviceName", "dj-det", "terminalSN", "dj-det-sn",
                "imei", "863033000000003", "longitude", "116.4", "latitude", "39.9", "remarks", "r"))
                .getJSONObject("data").getString("deviceId");
        JSONObject d = ok(call(get(N + "/device-detail").param("deviceId", id))).getJSONObject("data");
        // device-detail spells the states as normal and offline, while the endpoints below give 离线
        // and 正常.
        assertEquals("NB水表|dj-det|dj-det-sn|normal|offline", d.getString("productName") + "|" + d.getString("deviceName")
                + "|" + d.getString("terminalSN") + "|" + d.getString("mgmtStatus") + "|" + d.getString("resStatus"));
        // Looking up by imei instead of deviceId finds the same device.
        assertEquals(id, ok(call(get(N + "/device-detail").param("imei", "863033000000003")))
                .getJSONObject("data").getString("deviceId"));
        d = ok(call(get(N + "/deviceSimpleDetail").param("deviceId", id))).getJSONObject("data");
        assertEquals("dj-det|116.4|39.9|r", d.getString("deviceName") + "|" + d.getString("longitude")
                + "|" + d.getString("latitude") + "|" + d.getString("remarks"));
    }

    private static Map<String, String> assertProductProperties(JSONObject d) {
        Map<String, String> chars = new HashMap<>();
        // Maps each characteristic name to its value; the product used here has two.
        for (Object c : d.getJSONArray("characteristic")) chars.put(((JSONObject) c).getString("name"), ((JSONObject) c).getString("value"));
        assertEquals(2, chars.size());
        JSONArray cmds = d.getJSONArray("messageCommand");
        assertEquals(1, cmds.size());
        assertEquals("setThreshold", cmds.getJSONObject(0).getString("serviceCommandTopic"));
        HashSet<String> events = new HashSet<>();
        for (Object e : d.getJSONArray("messageEvent")) events.add(((JSONObject) e).getString("messageEventTopic"));
        assertFalse("another product's topicless spec", events.contains(null));
        // The events must be exactly the three upload topics, with none lacking a topic.
        assertEquals(new HashSet<>(Arrays.asList("uploadInfo", "uploadAlarm", "uploadFault")), events);
        // Returns the characteristic map for the caller's own value checks.
        return chars;
    }

    @Test
    public void devicePropertyOfProductAndOfDevice() throws Exception {
        device(930320001L, 9001, "dj-prop", "dj-prop-sn", null, 1600000000000L);
        // By product, the characteristic values are the spec's range and option list.
        Map<String, String> c = assertProductProperties(ok(call(get(N + "/device-property").param("productId", "9001"))).getJSONObject("data"));
        assertEquals("-40 - 85|开 - 1;关 - 0;", c.get("温度") + "|" + c.get("开关"));
        // By device, the same product's characteristics come back, here the temperature range.
        c = assertProductProperties(ok(call(get(N + "/device-property").param("deviceId", "930320001"))).getJSONObject("data"));
        assertEquals("-40 - 85", c.get("温度"));
    }

    @Test
    public void devicePropertyValueGivesDeviceValuesAndStates() throws Exception {
        device(930320002L, 9001, "dj-val", "dj-val-sn", "863033000000004", 1600000000000L);
        // Values left by an earlier run are cleared before the two values for characteristic specs
        // 301 and 302 are written.
        db.update("DELETE FROM res_terminal_cha WHERE RESOURCE_ID = 930320002");
        db.update("INSERT INTO res_terminal_cha (RESOURCE_ID, CHA_SPEC_ID, VALUE) VALUES (930320002, 301, '25'), (930320002, 302, '1')");
        JSONObject d = ok(call(get(N + "/device-property-value").param("deviceId", "930320002"))).getJSONObject("data");
        Map<String, String> c = assertProductProperties(d);
        // The stored values take the place of the spec ranges, and the states appear as 离线 and 正常.
        assertEquals("25|1", c.get("温度") + "|" + c.get("开关"));
        assertEquals("863033000000004|离线|正常|dj-val|dj-val-sn|930320002|9001|温湿度传感器", d.getString("imei") + "|"
                + d.getString("resStatus") + "|" + d.getString("mgmtStatus") + "|" + d.getString("deviceName") + "|"
                + d.getString("terminalSN") + "|" + d.getString("deviceId") + "|" + d.getString("productId") + "|" + d.getString("productName"));
    }

    @Test
    public void productDevicesArePagedWithTotal() throws Exception {
        ownProduct();
        // Page 2 of size 2 holds the third of three devices, the oldest, 930300001, so pages start
        // at one and order is newest first.
        JSONObject r = ok(call(get(N + "/product/device").param("productId", "" + P).param("pageSize", "2").param("pageNumber", "2")));
        assertEquals(3, r.getIntValue("total"));
        assertEquals(1, r.getJSONArray("data").size());
        JSONObject d = r.getJSONArray("data").getJSONObject(0);
        assertEquals("930300001|pk-dj|djft-sn-1", d.getString("deviceId") + "|" + d.getString("productKey") + "|" + d.getString("terminalSN"));
    }

    @Test
    public void deviceStatusOfAllOrListedDevicesHasBothStates() throws Exception {
        ownProduct();
        // Without deviceIds every device of P comes back with both states.
        JSONObject r = ok(call(get(N + "/product/device-status").param("productId", "" + P)));
        assertEquals(3, r.getIntValue("total"));
        for (Object o : r.getJSONArray("data")) {
            assertEquals("离线|正常", ((JSONObject) o).getString("resStatus") + "|" + ((JSONObject) o).getString("mgmtStatus"));
        }
        // A comma-separated deviceIds list narrows the result to those devices.
        r = ok(call(get(N + "/product/device-status").param("productId", "" + P).param("deviceIds", "930300001,930300003")));
        HashSet<String> ids = new HashSet<>();
        for (Object o : r.getJSONArray("data")) ids.add(((JSONObject) o).getString("deviceId"));
        assertEquals(new HashSet<>(Arrays.asList("930300001", "930300003")), ids);
    }

    private JSONObject findTerminal(int page, String key, String value) throws Exception {
        // The filters always include specId P, so only this class's three devices can match, two
        // per page.
        return ok(json(N + "/findTerminal", "businessParams", map(key, value, "specId", P), "pageNumber", page, "pageSize", 2));
    }

    @Test
    public void findTerminalFiltersByNameIdProductAndSn() throws Exception {
        ownProduct();
        // resourceIdOrNa matches part of a name: all three match, and page 2 holds the oldest,
        // djft-1.
        JSONObject r = findTerminal(2, "resourceIdOrNa", "djft-");
        assertEquals(3, r.getIntValue("total"));
        assertEquals("djft-1", r.getJSONArray("data").getJSONObject(0).getString("resourceName"));
        // The same key also matches a device id, and the result carries the product key and the
        // state display texts.
        JSONObject t = findTerminal(1, "resourceIdOrNa", "930300002").getJSONArray("data").getJSONObject(0);
        assertEquals("djft-2|pk-dj|离线|正常", t.getString("resourceName") + "|" + t.getString("productKey")
                + "|" + t.getString("resourceStateDisplay") + "|" + t.getString("mgmtStateDisplay"));
        // A serial-number filter finds the single device.
        r = findTerminal(1, "terminalSN", "djft-sn-3");
        assertEquals(1, r.getIntValue("total"));
        assertEquals("930300003", r.getJSONArray("data").getJSONObject(0).getString("resourceId"));
    }

    @Test
    public void deleteDeviceOneOrCommaList() throws Exception {
        for (long id = 930330001L; id <= 930330003L; id++) device(id, 9001, "dj-del", "dj-del-sn" + id, null, 1600000000000L);
        // A single id deletes only that device.
        ok(call(get(N + "/deleteDevice").param("deviceId", "930330001")));
        assertEquals(0, count("res_terminal", 930330001L));
        assertEquals(1, count("res_terminal", 930330002L));
        // A comma-separated list deletes each listed device.
        ok(call(get(N + "/deleteDevice").param("deviceId", "930330002,930330003")));
        assertEquals(0, count("res_terminal", 930330002L) + count("res_terminal", 930330003L));
    }

    @Test
    public void deleteBatchDevicesRemovesDevicesAndRelations() throws Exception {
        device(930340001L, 9001, "dj-bat", "dj-bat-sn1", null, 1600000000000L);
        device(930340002L, 9001, "dj-bat", "dj-bat-sn2", null, 1600000000000L);
        // Relations run in both directions, so each device is the RESOURCE_ID of one row.
        db.update("INSERT INTO res_terminal_rela (RESOURCE_ID, REL_RESOURCE_ID) VALUES (930340001, 930340002), (930340002, 930340001)");
        // deleteBatchDevices takes the ids as a request parameter, not as JSON.
        ok(call(post(N + "/deleteBatchDevices").param("deviceIds", "930340001,930340002")));
        assertEquals(0, count("res_terminal", 930340001L) + count("res_terminal", 930340002L));
        // Both relation rows are gone along with the devices.
        assertEquals(0, count("res_terminal_rela", 930340001L) + count("res_terminal_rela", 930340002L));
    }
}
