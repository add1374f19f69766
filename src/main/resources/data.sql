-- 新注册设备的资源状态、管理状态（TerminalService 中的默认值）
INSERT IGNORE INTO rb_cha_spec_val (CHA_SPEC_VAL_ID, CHAR_SPEC_ID, CODE, VALUE, DISPLAY_VALUE) VALUES (1001, 100, 'OFFLINE', 'offline', '离线');
INSERT IGNORE INTO rb_cha_spec_val (CHA_SPEC_VAL_ID, CHAR_SPEC_ID, CODE, VALUE, DISPLAY_VALUE) VALUES (1011, 101, 'NORMAL', 'normal', '正常');
