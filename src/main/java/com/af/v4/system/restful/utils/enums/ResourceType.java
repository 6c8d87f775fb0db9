package com.af.v4.system.restful.utils.enums;

/**
 * 资源类型
 *
 */
public enum ResourceType {
    LOGIC,
    SQL
}
