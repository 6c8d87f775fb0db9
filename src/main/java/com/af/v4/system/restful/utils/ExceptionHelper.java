package com.af.v4.system.restful.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常工具
 *
 */
public final class ExceptionHelper {
    private ExceptionHelper() {
    }

    public static String stackToString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
