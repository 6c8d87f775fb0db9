package com.af.v4.system.common.log.enums;

/**
 * Stand-in for the com.af.v4 framework's operation log types (common-log module): the types that this service names.
 */
public enum BusinessType {
    LOGIC,
    CLEAR_CACHE
}
