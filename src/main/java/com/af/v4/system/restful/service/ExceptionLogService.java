package com.af.v4.system.restful.service;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异常日志服务
 *
 */
public final class ExceptionLogService {
    private final static Logger LOGGER = LoggerFactory.getLogger(ExceptionLogService.class);

    private ExceptionLogService() {
    }

    /**
     * 记录异常堆栈，返回作为异常详情的文本
     */
    public static String getErrorInfo(String stack, BusinessType type) {
        LOGGER.error("[" + type + "]" + stack);
        return stack;
    }

    public enum BusinessType {
        LOGIC
    }
}
