package com.af.v4.system.restful.exception;

/**
 * 资源文件不存在异常
 *
 */
public class FileNotFoundException extends RuntimeException {
    public FileNotFoundException(String message, String path) {
        super(message);
    }
}
