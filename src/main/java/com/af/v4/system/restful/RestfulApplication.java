package com.af.v4.system.restful;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.orm.jpa.HibernateJpaAutoConfiguration;

/**
 * 服务启动类
 *
 */
@SpringBootApplication(scanBasePackages = "com.af.v4.system", exclude = HibernateJpaAutoConfiguration.class)
public class RestfulApplication {
    public static void main(String[] args) {
        SpringApplication.run(RestfulApplication.class, args);
    }
}
