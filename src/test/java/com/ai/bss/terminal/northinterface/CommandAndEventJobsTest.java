/*
 * Integration tests of the north endpoints that save device commands and return commands, events
 * and data points, either paged or as the newest per device. Before each test product.sql runs and
 * the fixture replaces all rows of devices D1 and D2 in the device, event, data-point and command
 * tables, so counts are exact. The fixture fixes each row's time so that order and page contents
 * can be traced. Some endpoints number pages from zero and others from one, and these tests pin
 * which is which.
 */
package com.ai.bss.terminal.northinterface;

import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.hasSize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import java.sql.Timestamp;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.jdbc.Sql;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
@Sql("/product.sql")
public class CommandAndEventJobsTest {

    /**
     * Base path of the north endpoints; query and send append the endpoint name.
     */
    static final String API = "/dmp/terminalNorthApi/";
    /**
     * The two device ids this class owns; the fixture deletes and recreates only their rows.
     */
    static final long D1 = 404000001L, D2 = 404000002L;
    /**
     * Message type ids written into MESSAGE_TYPE_ID; each per-type endpoint must return only
     * events of its own id.
     */
    static final long INFO = 57700000031L, ALARM = 57700000032L, FAULT = 57700000033L, STATUS = 57700000554L;
    /**
     * Query suffix spanning one whole day, which leaves out the rows dated the day before.
     */
    static final String DAY = "&startTime=2024-01-01 00:00:00&endTime=2024-01-01 23:59:59";

    @Autowired
    MockMvc mvc;
    @Autowired
    JdbcTemplate jdbc;

    @Before
    public void devicesWithEventsDataPointsAndCommands() {
        // Deleting first makes the fixture repeatable; events, points and commands are keyed by
        // RESOURCE_ID, so only D1 and D2 rows go.
        for (String table : new String[]{"res_terminal", "res_terminal_event", "res_terminal_data_point", "res_terminal_command"}) {
            jdbc.update("DELETE FROM " + table + " WHERE RESOURCE_ID IN (?, ?)", D1, D2);
        }
        for (long id : new long[]{D1, D2}) {
            // Both devices use spec 9001 from product.sql and states 1001 and 1011, and their
            // creation time predates every event.
            jdbc.update("INSERT INTO res_terminal (RESOURCE_ID, RESOURCE_NAME, SPEC_ID, RES_STATE, MGMT_STATE, CREATE_DATE, TERMINAL_SN)"
                    + " VALUES (?, ?, 9001, 1001, 1011, ?, ?)", id, "cej-" + id, at("2024-01-01 00:00"), "cej-sn-" + id);
        }
        // i0 lies on the day before DAY, so ranged queries see two INFO events of D1 while
        // unranged ones see three.
        event(D1, 5001L, INFO, "2023-12-31 08:00", "i0");
        event(D1, 5001L, INFO, "2024-01-01 08:00", "i1");
        event(D1, 5001L, INFO, "2024-01-01 09:00", "i2");
        event(D1, 5002L, ALARM, "2024-01-01 08:10", "a1");
        event(D1, 5002L, ALARM, "2024-01-01 09:10", "a2");
        event(D1, 5003L, FAULT, "2024-01-01 08:20", "f1");
        event(D1, 5003L, FAULT, "2024-01-01 09:20", "f2");
        // STATUS events have no event spec; s1 at 09:30 is D1's newest event of any type, later
        // than f2 at 09:20.
        event(D1, null, STATUS, "2024-01-01 09:30", "s1");
        // For D2 the INFO event i3 at 07:40 is newer than its STATUS event s2 at 07:30.
        event(D2, 5001L, INFO, "2024-01-01 07:40", "i3");
        event(D2, null, STATUS, "2024-01-01 07:30", "s2");
        // p2 at 09:00 is D1's newest point; point writes the same spec and INFO type for every
        // row, so only eventTime tells them apart.
        point(D1, "2024-01-01 08:00", "p1");
        point(D1, "2024-01-01 09:00", "p2");
        // Eleven points, q0 to q10 at 07:00 to 07:10, one more than a default page of ten, with
        // q10 newest.
        for (int i = 0; i <= 10; i++) {
            point(D2, String.format("2024-01-01 07:%02d", i), "q" + i);
        }
        // Three setThreshold commands for D1; x0 falls outside DAY, which leaves x1 and x2 for the
        // ranged query.
        for (String[] c : new String[][]{{"2023-12-31 08:00", "x0"}, {"2024-01-01 08:00", "x1"}, {"2024-01-01 09:00", "x2"}}) {
            jdbc.update("INSERT INTO res_terminal_command (RESOURCE_ID, TOPIC, DETAIL_INFO, EVENT_TIME) VALUES (?, 'setThreshold', ?, ?)",
                    D1, c[1], at(c[0]));
        }
    }

    @Test
    public void deviceCommandIsSavedAndEmptyFieldIsRefused() throws Exception {
        // The command text goes in the commandConnet field, spelled as the endpoint reads it.
        send("deviceCommand", "{\"deviceId\":\"" + D2 + "\",\"commandConnet\":\"{t:5}\",\"topic\":\"setThreshold\",\"customerId\":\"1\"}")
                .andExpect(jsonPath("$.success").value(true));
        // queryForMap needs exactly one row; D2 had no commands after the fixture, so this is the
        // one just saved, with its text in DETAIL_INFO and a server-set EVENT_TIME.
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM res_terminal_command WHERE RESOURCE_ID = ?", D2);
        assertEquals("setThreshold", row.get("TOPIC"));
        assertEquals("{t:5}", row.get("DETAIL_INFO"));
        assertNotNull(row.get("EVENT_TIME"));

        // An empty topic must be refused with the empty-parameter message.
        send("deviceCommand", "{\"deviceId\":\"" + D2 + "\",\"commandConnet\":\"{t:5}\",\"topic\":\"\",\"customerId\":\"1\"}")
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.resultMsg").value("参数不得为空!"));
    }

    @Test
    public void deviceServiceDataPagesTheCommandsInRangeNewestFirst() throws Exception {
        // Zero-based: page 0 of size 1 holds x2, the newest of the 2 in-range commands, and the
        // setThreshold topic is shown as 设置阈值.
        query("device-service-data?customerId=1&deviceId=" + D1 + DAY + "&pageNumber=0&pageSize=1")
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].value").value(contains("x2")))
                .andExpect(jsonPath("$.data[0].messageType").value("设置阈值"));
        // Page 1 then holds the older x1.
        query("device-service-data?customerId=1&deviceId=" + D1 + DAY + "&pageNumber=1&pageSize=1")
                .andExpect(jsonPath("$.data[*].value").value(contains("x1")));
    }

    @Test
    public void deviceInfoDataPagesTheInfoEventsInRangeFromPageZero() throws Exception {
        // Without pageNumber the first page comes back, here i2; the total is 2 because i0 is out
        // of range.
        query("device-info-data?deviceId=" + D1 + DAY + "&pageSize=1")
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].value").value(contains("i2")))
                .andExpect(jsonPath("$.data[0].messageTopic").value("uploadInfo"))
                .andExpect(jsonPath("$.data[0].messageType").value("数据上报"));
        // pageNumber=1 gives i1, so this endpoint also counts pages from zero.
        query("device-info-data?deviceId=" + D1 + DAY + "&pageSize=1&pageNumber=1")
                .andExpect(jsonPath("$.data[*].value").value(contains("i1")));
    }

    @Test
    public void alarmAndFaultDataStartAtPageOne() throws Exception {
        // Here pages start at one: page 1 holds the newest alarm a2, and page 2 the older a1.
        query("device-alarm-data?deviceId=" + D1 + DAY + "&pageSize=1&pageNumber=1")
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].value").value(contains("a2")));
        query("device-alarm-data?deviceId=" + D1 + DAY + "&pageSize=1&pageNumber=2")
                .andExpect(jsonPath("$.data[*].value").value(contains("a1")));
        // With no pageNumber the fault query still returns the first page, the newest fault f2.
        query("device-fault-data?deviceId=" + D1 + DAY + "&pageSize=1")
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].value").value(contains("f2")));
    }

    @Test
    public void findTerminalDataPointMatchesTheGivenFieldsAndTimeOnlyWhenGiven() throws Exception {
        // These fields match both points of D1, so the newest, p2, is returned.
        String fields = "{\"resourceId\":" + D1 + ",\"resourceSpecId\":9001,\"eventSpecId\":5001,\"messageTypeId\":" + INFO;
        send("findTerminalDataPoint", fields + "}").andExpect(jsonPath("$.data.detailInfo").value("p2"));
        // eventTime, given as epoch milliseconds, becomes one more equality condition and picks p1
        // at 08:00.
        send("findTerminalDataPoint", fields + ",\"eventTime\":" + at("2024-01-01 08:00").getTime() + "}")
                .andExpect(jsonPath("$.data.detailInfo").value("p1"));
    }

    @Test
    public void findTerminalEventForPageIsOneBased() throws Exception {
        String params = "{\"businessParams\":{\"resourceId\":" + D1 + ",\"messageTypeId\":" + INFO + "}";
        // One-based: D1 has three INFO events when no time range is given, so page 2 of size 2
        // holds only the oldest, i0.
        send("findTerminalEventForPage", params + ",\"pageNumber\":2,\"pageSize\":2}")
                .andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.data[*].detailInfo").value(contains("i0")));
    }

    @Test
    public void eachForPageReturnsOnlyItsMessageType() throws Exception {
        // One page big enough for every event of D1, with no message type in businessParams.
        String body = "{\"businessParams\":{\"resourceId\":" + D1 + "},\"pageNumber\":1,\"pageSize\":10}";
        // Each endpoint applies its own message type and orders newest first.
        send("findInfoForPage", body).andExpect(jsonPath("$.total").value(3))
                .andExpect(jsonPath("$.data[*].detailInfo").value(contains("i2", "i1", "i0")));
        send("findAlarmForPage", body).andExpect(jsonPath("$.data[*].detailInfo").value(contains("a2", "a1")));
        send("findFaultForPage", body).andExpect(jsonPath("$.data[*].detailInfo").value(contains("f2", "f1")));
        // Only D1 was asked for, so s2 of D2 is absent.
        send("findStatusForPage", body).andExpect(jsonPath("$.total").value(1))
                .andExpect(jsonPath("$.data[*].detailInfo").value(contains("s1")));
    }

    @Test
    public void findTerminalEventsGivesTheNewestOfEachDevice() throws Exception {
        // One row per device, the newest of any type: s1 for D1 and i3 for D2.
        send("findTerminalEvents", "{\"resourceIds\":[" + D1 + "," + D2 + "]}")
                .andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].detailInfo").value(contains("s1", "i3")));
    }

    @Test
    public void eachFindNewestGivesTheNewestOfItsMessageType() throws Exception {
        String body = "{\"resourceIds\":[" + D1 + "," + D2 + "]}";
        // Per type, there is one newest row for each device that has one; D2 has no alarm or
        // fault, so those lists hold only D1's row.
        send("findNewestInfo", body).andExpect(jsonPath("$.data[*].detailInfo").value(contains("i2", "i3")));
        send("findNewestAlarm", body).andExpect(jsonPath("$.data[*].detailInfo").value(contains("a2")));
        send("findNewestFault", body).andExpect(jsonPath("$.data[*].detailInfo").value(contains("f2")));
        // Both devices have a STATUS event, so status returns two rows.
        send("findNewestStatus", body).andExpect(jsonPath("$.total").value(2))
                .andExpect(jsonPath("$.data[*].detailInfo").value(contains("s1", "s2")));
    }

    @Test
    public void dataParseLastDataGivesTheNewestPointOfEachDevice() throws Exception {
        // Newest data point per device: p2 at 09:00 for D1 and q10 at 07:10 for D2.
        send("findTerminalEventDataParseInResourceIdsLastData", "{\"resourceIds\":[" + D1 + "," + D2 + "]}")
                .andExpect(jsonPath("$.data[*].detailInfo").value(contains("p2", "q10")));
    }

    @Test
    public void dataParseESPagesByTenWithoutPageSize() throws Exception {
        String params = "{\"businessParams\":{\"resourceId\":" + D2 + "}";
        // Without pageSize the page holds ten of D2's eleven points, newest q10 first, while
        // totalResultNumber counts all eleven.
        send("findTerminalEventDataParseES", params + "}")
                .andExpect(jsonPath("$.totalResultNumber").value(11))
                .andExpect(jsonPath("$.result", hasSize(10)))
                .andExpect(jsonPath("$.result[0].detailInfo").value("q10"));
        // Page 2 is one-based too and holds only the eleventh and oldest point, q0.
        send("findTerminalEventDataParseES", params + ",\"pageNumber\":2}")
                .andExpect(jsonPath("$.result[*].detailInfo").value(contains("q0")));
    }

    /**
     * Timestamp.valueOf needs seconds, so the minute-precision strings get ":00" appended.
     */
    static Timestamp at(String minute) {
        return Timestamp.valueOf(minute + ":00");
    }

    /**
     * spec may be null so that STATUS rows can be stored without an event spec; the resource spec
     * is always 9001.
     */
    void event(long device, Long spec, long type, String time, String detail) {
        jdbc.update("INSERT INTO res_terminal_event (RESOURCE_ID, RESOURCE_SPEC_ID, EVENT_SPEC_ID, MESSAGE_TYPE_ID, EVENT_TIME, DETAIL_INFO)"
                + " VALUES (?, 9001, ?, ?, ?, ?)", device, spec, type, at(time), detail);
    }

    void point(long device, String time, String detail) {
        // Every point carries event spec 5001 and type INFO, the fields findTerminalDataPoint asks
        // for.
        jdbc.update("INSERT INTO res_terminal_data_point (RESOURCE_ID, RESOURCE_SPEC_ID, EVENT_SPEC_ID, MESSAGE_TYPE_ID, EVENT_TIME, DETAIL_INFO)"
                + " VALUES (?, 9001, 5001, ?, ?, ?)", device, INFO, at(time), detail);
    }

    ResultActions query(String url) throws Exception {
        // GET with its parameters already in the url.
        return mvc.perform(get(API + url));
    }

    ResultActions send(String url, String json) throws Exception {
        // POST with a JSON body.
        return mvc.perform(post(API + url).contentType(MediaType.APPLICATION_JSON).content(json));
    }
}
