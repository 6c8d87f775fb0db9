package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * Stand-in for the com.af.v4 framework's response wrapper R (common-core module): {code, msg, data}.
 * Only the members that this service calls, with the accessors that Jackson needs to write and read it.
 */
public class R<T> {
    public static final int SUCCESS = 200;
    private int code;
    private String msg;
    private T data;

    public static <T> R<T> ok(T data) {
        R<T> result = new R<>();
        result.setCode(SUCCESS);
        result.setData(data);
        return result;
    }

    public JSONObject parseResponseJson() {
        return new JSONObject(this);
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
