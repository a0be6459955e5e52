package com.fenriria.smon;

import java.io.Serializable;

/**
 * 부 서버 모니터 명령어
 */
public class MonitorMessage implements Serializable {
}
