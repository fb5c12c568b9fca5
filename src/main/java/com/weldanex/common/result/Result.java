/*
 * Uniform response envelope with code, message and data. The success builders set code 200 and the
 * message success, and isSuccess reads back that code.
 */
package com.weldanex.common.result;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

/**
 * 统一响应结果
 */
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int SUCCESS_CODE = 200;

    /**
     * 状态码（200 表示成功）
     */
    private Integer code;

    /**
     * 提示信息
     */
    private String msg;

    /**
     * 响应数据
     */
    private T data;

    public Result() {
    }

    /**
     * Success with no payload: data stays null.
     */
    public static <T> Result<T> success() {
        return success(null);
    }

    public static <T> Result<T> success(T data) {
        Result<T> result = new Result<>();
        result.setCode(SUCCESS_CODE);
        result.setMsg("success");
        result.setData(data);
        return result;
    }

    /**
     * 是否成功（code == 200）
     */
    @JsonIgnore
    public boolean isSuccess() {
        // The null check comes first because comparing a null Integer with an int would unbox and
        // throw. Any code other than 200, including null, counts as failure.
        return code != null && code == SUCCESS_CODE;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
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

    @Override
    public String toString() {
        // Includes the payload through its own toString, so the text is only as readable as that
        // method makes it.
        return "Result{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
