-- Two products for the tests (and for trying the program by hand: mysql dmp < this file):
-- 9001 over MQTT with a range and a discrete characteristic and its message specs, 9002 over LWM2M
-- with a message spec that has no topic.
DELETE FROM cb_spec WHERE SPEC_ID IN (9001, 9002);
INSERT INTO cb_spec (SPEC_ID, SPEC_NAME) VALUES (9001, '温湿度传感器'), (9002, 'NB水表');
DELETE FROM rb_cha_spec_val WHERE CHA_SPEC_VAL_ID IN (2001, 2002, 3001, 3002);
INSERT INTO rb_cha_spec_val (CHA_SPEC_VAL_ID, CHAR_SPEC_ID, CODE, VALUE, DISPLAY_VALUE) VALUES
    (2001, 200, 'MQTT', 'mqtt', 'MQTT'), (2002, 200, 'LWM2M', 'lwm2m', 'LWM2M'),
    (3001, 302, 'ON', '1', '开'), (3002, 302, 'OFF', '0', '关');
DELETE FROM res_resource_spec WHERE SPEC_ID IN (9001, 9002);
INSERT INTO res_resource_spec (SPEC_ID, PRODUCT_KEY, PHYSICAL_PROTOCOL) VALUES (9001, 'pk-th', 2001), (9002, 'pk-nb', 2002);
DELETE FROM rb_cha_spec WHERE CHAR_SPEC_ID IN (301, 302);
INSERT INTO rb_cha_spec (CHAR_SPEC_ID, CHAR_SPEC_NAME, CODE, UNIT_NAME, VALUE_TYPE, VALUE_FROM, VALUE_TO) VALUES
    (301, '温度', 'temperature', '℃', '02', '-40', '85'), (302, '开关', 'switch', NULL, '06', NULL, NULL);
DELETE FROM res_spec_cha_use WHERE SPEC_CHA_USE_ID IN (1, 2);
INSERT INTO res_spec_cha_use (SPEC_CHA_USE_ID, SPEC_ID, CHAR_SPEC_ID) VALUES (1, 9001, 301), (2, 9001, 302);
DELETE FROM res_terminal_message_spec WHERE SPEC_ID IN (5001, 5002, 5003, 5004, 5201);
INSERT INTO res_terminal_message_spec (SPEC_ID, RESOURCE_SPEC_ID, SPEC_NAME, MESSAGE_TOPIC, MESSAGE_SPEC_TYPE) VALUES
    (5001, 9001, '数据上报', 'uploadInfo', 'MESSAGE_TYPE_UP'), (5002, 9001, '告警上报', 'uploadAlarm', 'MESSAGE_TYPE_UP'),
    (5003, 9001, '故障上报', 'uploadFault', 'MESSAGE_TYPE_UP'), (5004, 9001, '设置阈值', 'setThreshold', 'MESSAGE_TYPE_DOWN'),
    (5201, 9002, '水表读数', NULL, 'MESSAGE_TYPE_UP');
