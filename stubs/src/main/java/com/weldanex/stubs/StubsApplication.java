// Stand-in for med-auth/med-index/med-message/med-process/operation-log service for local runs and tests.
package com.weldanex.stubs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 兄弟服务桩启动类
 */
@SpringBootApplication
public class StubsApplication {
    public static void main(String[] args) {
        SpringApplication.run(StubsApplication.class, args);
    }
}
