/*
 * Extends Hibernate's MySQL 5.7 dialect so that result columns of the national JDBC types NCHAR,
 * NVARCHAR, LONGNVARCHAR and NCLOB read as Hibernate character, string, text and clob types.
 */
package com.af.v4.system.restful.dialect;

import java.sql.Types;

import org.hibernate.dialect.MySQL57Dialect;
import org.hibernate.type.StandardBasicTypes;

public class MySQLDialect extends MySQL57Dialect {
    /**
     * Constructs a MySQLDialect
     */
    public MySQLDialect() {
        super();
        this.registerHibernateType(Types.NCHAR, StandardBasicTypes.CHARACTER.getName());
        // For sized NCHAR columns, length 1 reads as character and lengths up to 255 read as
        // string.
        this.registerHibernateType(Types.NCHAR, 1, StandardBasicTypes.CHARACTER.getName());
        this.registerHibernateType(Types.NCHAR, 255, StandardBasicTypes.STRING.getName());
        this.registerHibernateType(Types.NVARCHAR, StandardBasicTypes.STRING.getName());
        this.registerHibernateType(Types.LONGNVARCHAR, StandardBasicTypes.TEXT.getName());
        this.registerHibernateType(Types.NCLOB, StandardBasicTypes.CLOB.getName());
    }
}
