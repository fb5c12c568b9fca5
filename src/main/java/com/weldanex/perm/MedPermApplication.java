/*
 * Boots the Spring application with discovery registration, Redis-backed caching, scheduled tasks,
 * MyBatis mappers scanned from the mapper package and Feign clients from the shared api client
 * package.
 */
package com.weldanex.perm;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableDiscoveryClient
@EnableCaching
@EnableScheduling
@MapperScan("com.weldanex.perm.mapper")
@EnableFeignClients(basePackages = "com.weldanex.api.client")
public class MedPermApplication {
    public static void main(String[] args) {
        // Command-line args pass through, so Spring Boot can take property overrides at launch.
        SpringApplication.run(MedPermApplication.class, args);
    }
}
