package com.af.v4.system.restful.sql.dynamic;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.autoconfigure.jdbc.DataSourceProperties;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;
import org.springframework.stereotype.Component;

/**
 * 动态数据源：缺省为spring.datasource，命名数据源配置在datasources.名称.url/username/password，
 * 按当前线程设置的名称切换
 *
 */
@Component
public class DynamicDataSource extends AbstractRoutingDataSource {
    private final static ThreadLocal<String> DATA_SOURCE = new ThreadLocal<>();

    public DynamicDataSource(DataSourceProperties properties, Environment environment) {
        setDefaultTargetDataSource(properties.initializeDataSourceBuilder().build());
        Map<Object, Object> targets = new HashMap<>();
        Binder.get(environment).bind("datasources", Bindable.mapOf(String.class, DataSourceProperties.class))
                .ifBound(named -> named.forEach((name, value) -> targets.put(name, value.initializeDataSourceBuilder().build())));
        setTargetDataSources(targets);
    }

    public static void setDataSource(String name) {
        DATA_SOURCE.set(name);
    }

    public static void clearDataSource() {
        DATA_SOURCE.remove();
    }

    @Override
    protected Object determineCurrentLookupKey() {
        return DATA_SOURCE.get();
    }
}
