package com.af.v4.system.restful.config;

import com.af.v4.system.restful.sql.dynamic.DynamicDataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.hibernate.SessionFactory;
import org.json.JSONObject;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.orm.hibernate5.HibernateTransactionManager;
import org.springframework.orm.hibernate5.LocalSessionFactoryBean;

/**
 * Hibernate配置，取自systemConfig.json
 *
 */
@Configuration
public class HibernateConfig {

    @Bean
    public LocalSessionFactoryBean sessionFactory(DynamicDataSource dataSource) throws IOException {
        LocalSessionFactoryBean factory = new LocalSessionFactoryBean();
        factory.setDataSource(dataSource);
        factory.getHibernateProperties().setProperty("hibernate.dialect", SystemConfig.Hibernate.getDialect());
        JSONObject cfgLocations = SystemConfig.Hibernate.getCfgLocations();
        PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
        List<Resource> mappings = new ArrayList<>();
        for (String key : cfgLocations.keySet()) {
            mappings.addAll(List.of(resolver.getResources(cfgLocations.getString(key))));
        }
        factory.setMappingLocations(mappings.toArray(new Resource[0]));
        return factory;
    }

    @Bean
    public HibernateTransactionManager transactionManager(SessionFactory sessionFactory) {
        return new HibernateTransactionManager(sessionFactory);
    }
}
