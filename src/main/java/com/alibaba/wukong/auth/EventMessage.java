/*
 * Holds the common fields of one formatted log record. parse copies the event id, access, access
 * subtype, user id and user nick into the inherited value map, and puts every other known LogField
 * the record contains into a separate extras map, except the five reserved page and argument
 * fields.
 */
package com.alibaba.wukong.auth;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 保存传递过来的日志记录已经包含的常用外部字段信息.
 */
public class EventMessage extends DimensionValues {

    /**
     * Fields left out of extras; they are not copied into the value map by parse either.
     */
    private static final Set<LogField> reservedKeys;

    static {
        reservedKeys = new HashSet<LogField>() {
            {
                add(LogField.PAGE);
                add(LogField.ARG1);
                add(LogField.ARG2);
                add(LogField.ARG3);
                add(LogField.ARGS);
            }
        };
    }

    private Map<String, String> extras;

    protected EventMessage() {
        super(4);
    }

    public Map<String, String> getExtras() {
        return this.extras;
    }

    /**
     * 日志ID.
     */
    public Integer getEventId() {
        if (this.map != null) {
            // The event id is kept as text and parsed on demand; a missing map, a missing value or
            // text NumberParser rejects all give null.
            String s = this.map.get(LogField.EVENTID.toString());
            if (s != null) {
                try {
                    return NumberParser.parseInteger(s);
                } catch (NumberFormatException e) {
                }
            }
        }

        return null;
    }

    /**
     * 根据一条日志记录的参数，解析构造EventMessage.
     * 由于有的字段太多，不是所有的字段都会保存，只拣选了一部分比较常用的记录
     * @param rawMsg 一条格式化好的日志记录
     * @return EventMessage
     */
    public static EventMessage parse(Map<String, String> rawMsg) {
        // rawMsg must be non-null. Keys missing from it are put as null.
        EventMessage message = new EventMessage();
        // rawMsg.get gives null for an absent key, so these five entries are always put, possibly
        // with null values.
        message.put(LogField.EVENTID.toString(), rawMsg.get(LogField.EVENTID.toString()));
        message.put(LogField.ACCESS.toString(), rawMsg.get(LogField.ACCESS.toString()));
        message.put(LogField.ACCESS_SUBTYPE.toString(), rawMsg.get(LogField.ACCESS_SUBTYPE.toString()));
        message.put(LogField.USERID.toString(), rawMsg.get(LogField.USERID.toString()));
        message.put(LogField.USERNICK.toString(), rawMsg.get(LogField.USERNICK.toString()));

        message.extras = new HashMap<String, String>();
        for (LogField field : LogField.values()) {
            // containsKey means a key present with a null value is still copied; the five fields
            // put above are copied here too when present.
            if (rawMsg.containsKey(field.toString()) && !reservedKeys.contains(field)) {
                message.extras.put(field.toString(), rawMsg.get(field.toString()));
            }
        }

        return message;
    }
}
