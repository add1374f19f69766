/*
 * Lombok bean of Kafka servers and topic; toJSONString serializes both fields with fastjson.
 */
package com.ai.bss.terminal.northinterface.dto;

import com.alibaba.fastjson.JSON;
import lombok.Data;

@Data
public class KafkaParametersDto {

    private String kafkaServers;
    private String kafkaTopic;

    public String toJSONString() {
        return JSON.toJSONString(this);
    }
}
