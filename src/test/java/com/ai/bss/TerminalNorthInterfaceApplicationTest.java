/*
 * Boots the whole application and calls the south checksum endpoint through MockMvc, expecting a
 * successful response whose checkValue for the string abc is 26. MockMvc dispatches in-process, so
 * the random port only keeps the started server from clashing with others.
 */
package com.ai.bss;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;

@RunWith(SpringRunner.class)
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public class TerminalNorthInterfaceApplicationTest {

    @Autowired
    MockMvc mockMvc;

    @Test
    public void startsAndAnswersTheChecksum() throws Exception {
        mockMvc.perform(get("/dmp/terminalSouthApi/getStringSum").param("str", "abc"))
                .andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.data.checkValue").value("26"));
    }
}
