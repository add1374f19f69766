/*
 * Checks the /sso/login endpoint through MockMvc, with a USPA login server started once for the
 * class beforehand. A known user and password must give a success reply carrying userCode, the
 * expected display and organisation names, and a non-empty session_id and sign. A wrong password
 * must give a failure that carries the USPA result message and no data.
 */
package com.ai.bss.terminal.northinterface;

import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.isEmptyOrNullString;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import uspa.UspaLoginServer;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public class LoginJobTest {

    @Autowired
    private MockMvc mvc;

    @BeforeClass
    public static void startUspa() throws Exception {
        // Runs once before any test sends a login; 18090 is the only argument the server's main
        // receives.
        UspaLoginServer.main(new String[]{"18090"});
    }

    private ResultActions login(String user, String password) throws Exception {
        // The values are spliced into the JSON text without escaping, so user and password must
        // not contain quotes or backslashes; vercode is always 1234.
        return mvc.perform(post("/sso/login").contentType(MediaType.APPLICATION_JSON)
                .content("{\"userCode\":\"" + user + "\",\"passWord\":\"" + password + "\",\"vercode\":\"1234\"}"));
    }

    @Test
    public void listedUserLogsIn() throws Exception {
        login("admin", "admin123")
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data.userCode").value("admin"))
                .andExpect(jsonPath("$.data.name").value("管理员"))
                .andExpect(jsonPath("$.data.orgName").value("物联网平台"))
                .andExpect(jsonPath("$.data.session_id", not(isEmptyOrNullString())))
                .andExpect(jsonPath("$.data.sign", not(isEmptyOrNullString())));
    }

    @Test
    public void wrongPasswordAnswersUspaMessage() throws Exception {
        login("admin", "wrong")
                .andExpect(jsonPath("$.success").value(false))
                .andExpect(jsonPath("$.resultMsg").value("用户名或密码错误"))
                .andExpect(jsonPath("$.data").doesNotExist());
    }
}
