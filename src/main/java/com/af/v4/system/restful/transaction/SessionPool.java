package com.af.v4.system.restful.transaction;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.springframework.stereotype.Component;

/**
 * Hibernate会话池，提供当前事务的会话
 *
 */
@Component
public class SessionPool {
    private final SessionFactory sessionFactory;

    public SessionPool(SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    public Session getSession() {
        return sessionFactory.getCurrentSession();
    }
}
