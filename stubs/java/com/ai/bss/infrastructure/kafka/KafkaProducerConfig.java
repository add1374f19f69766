// Stand-in for the maker's framework class (that cannot be had): builds a String/String
// KafkaTemplate for the given bootstrap servers (not a Spring bean; callers create it).
package com.ai.bss.infrastructure.kafka;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringSerializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;

import java.util.HashMap;
import java.util.Map;

public class KafkaProducerConfig {

    private final String bootstrapServers;

    public KafkaProducerConfig(String bootstrapServers) {
        this.bootstrapServers = bootstrapServers;
    }

    public KafkaTemplate<String, String> kafkaTemplate() {
        Map<String, Object> props = new HashMap<>();
        props.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);
        props.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        props.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, StringSerializer.class);
        return new KafkaTemplate<>(new DefaultKafkaProducerFactory<String, String>(props));
    }
}
