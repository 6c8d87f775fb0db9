package com.af.v4.system.restful.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.af.v4.system.restful.dialect.MySQLDialect;

import org.junit.jupiter.api.Test;

class SystemConfigTest {

    @Test
    void servesTheValuesOfSystemConfigJson() {
        assertEquals("restful", SystemConfig.System.getWebAppName());
        assertEquals("/tmp/restfulRes", SystemConfig.Resources.getFileRootPath());
        assertEquals(MySQLDialect.class.getName(), SystemConfig.Hibernate.getDialect());
        assertEquals(0, SystemConfig.Hibernate.getCfgLocations().length());
        assertEquals(false, SystemConfig.Hibernate.hasSubClassArray());
    }
}
