/*
 * Boots the Spring application and scans every component under com.alibaba.configcenter, which
 * wires the controllers and services below together.
 */
package com.alibaba.configcenter.configservice;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication(scanBasePackages = "com.alibaba.configcenter")
public class DiamondServer {
    public static void main(String[] args) {
        SpringApplication.run(DiamondServer.class, args);
    }
}
