/*
 * Boots the Spring Boot application; @SpringBootApplication turns on component scanning and
 * auto-configuration from package com.ai.bss downward.
 */
package com.ai.bss;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class TerminalNorthInterfaceApplication {

    public static void main(String[] args) {
        SpringApplication.run(TerminalNorthInterfaceApplication.class, args);
    }
}
