/*
 * Converts JSON-typed entity fields for MyBatis: toJson and setNonNullParameter turn a field value
 * into JSON text for the statement, and parse rebuilds the field's declared type from the text
 * read back.
 */
package com.weldanex.perm.handler;

import com.baomidou.mybatisplus.extension.handlers.AbstractJsonTypeHandler;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.ibatis.type.JdbcType;

/**
 * PostgreSQL JSONB 类型处理器
 * <p>
 * 写入时将 Map/List 序列化为 JSON 并以 jsonb 类型绑定；读取时按字段声明的类型反序列化。
 */
public class JsonbTypeHandler extends AbstractJsonTypeHandler<Object> {

    /**
     * One shared mapper with default settings, separate from any ObjectMapper configured in the
     * application.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public JsonbTypeHandler(Class<?> type) {
        super(type);
    }

    public JsonbTypeHandler(Class<?> type, Field field) {
        super(type, field);
    }

    @Override
    public Object parse(String json) {
        try {
            // The target type comes from getFieldType, so the JSON is rebuilt into the type the
            // entity declares, such as a Map for the config fields of DocMaskApply; a failure is
            // rethrown unchecked with the raw text in its message.
            return OBJECT_MAPPER.readValue(json, OBJECT_MAPPER.getTypeFactory().constructType(getFieldType()));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("JSONB 反序列化失败: " + json, e);
        }
    }

    @Override
    public String toJson(Object obj) {
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("JSONB 序列化失败", e);
        }
    }

    @Override
    public void setNonNullParameter(PreparedStatement ps, int i, Object parameter, JdbcType jdbcType)
            throws SQLException {
        // 以 Types.OTHER 绑定，由 PostgreSQL 按列类型解析为 jsonb
        ps.setObject(i, toJson(parameter), Types.OTHER);
    }
}
