/*
 * Keeps one reusable StringBuilder so repeated formatting can reuse its buffer. The append
 * overloads write into it and return the wrapper for chaining, and toString returns the text and
 * then empties the builder through resize. resize swaps in a fresh builder when the buffer is too
 * big or has stayed underused for too long, which bounds the memory kept between uses.
 */
package com.taltevik.jcq.common.utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StringBuilderWrapper {

    private StringBuilder stringBuilder = new StringBuilder();

    /**
     * Counts resets during which capacity exceeded 4096 while the content stayed below it;
     * reaching 32 triggers replacement.
     */
    private int age;

    private static final int CAPACITY_THRESHOLD = 4096;

    private static final int AGE_THRESHOLD = 32;

    private static final int MAX_CAPACITY = 8192;

    /**
     * A capacity of 8192 or more is replaced at once. Capacity 5000 holding 100 chars raises age,
     * and after 32 such resets the next one replaces the builder; content of exactly 4096 chars
     * changes nothing.
     */
    public void resize() {
        if (stringBuilder.capacity() >= MAX_CAPACITY || age >= AGE_THRESHOLD) {
            age = 0;
            stringBuilder = new StringBuilder();
        }
        if (stringBuilder.capacity() > CAPACITY_THRESHOLD && stringBuilder.length() < CAPACITY_THRESHOLD) {
            age++;
        }
        if (stringBuilder.capacity() > CAPACITY_THRESHOLD && stringBuilder.length() > CAPACITY_THRESHOLD) {
            age = 0;
        }

        // setLength(0) clears the text but keeps the current capacity for the next use.
        stringBuilder.setLength(0);
    }

    public StringBuilderWrapper append(Object obj) {
        stringBuilder.append(obj);
        return this;
    }

    /**
     * Writes elements comma-separated without spaces inside brackets, e.g. [a,b]; a null or empty
     * list gives [].
     */
    public StringBuilderWrapper append(List<String> strs) {
        if (strs == null || strs.isEmpty()) {
            stringBuilder.append("[");
            stringBuilder.append("]");
            return this;
        }
        stringBuilder.append("[");
        int len = strs.size();
        for (int i = 0; i < len; i++) {
            stringBuilder.append(strs.get(i));
            if (i < len - 1) {
                stringBuilder.append(",");
            }
        }
        stringBuilder.append("]");
        return this;
    }

    public StringBuilderWrapper append(String str) {
        stringBuilder.append(str);
        return this;
    }

    /**
     * Formats as {k=v, k2=v2}, and a null or empty map gives {}. The endless loop calls next
     * before checking hasNext, which depends on the emptiness check above.
     */
    public StringBuilderWrapper append(Map<Object, Object> maps) {
        if (maps == null || maps.isEmpty()) {
            stringBuilder.append("{");
            stringBuilder.append("}");
            return this;
        }
        Iterator<Map.Entry<Object, Object>> i = maps.entrySet().iterator();

        stringBuilder.append('{');
        for (; ; ) {
            Map.Entry<Object, Object> e = i.next();
            Object key = e.getKey();
            Object value = e.getValue();
            stringBuilder.append(key == this ? "(this Map)" : key);
            stringBuilder.append('=');
            stringBuilder.append(value == this ? "(this Map)" : value);
            if (!i.hasNext()) {
                stringBuilder.append('}');
                break;
            }
            stringBuilder.append(',').append(' ');
        }
        return this;
    }

    public StringBuilderWrapper append(CharSequence s) {
        stringBuilder.append(s);
        return this;
    }

    /**
     * Returns the text and then clears the builder, so a second call without new appends returns
     * the empty string.
     */
    @Override
    public String toString() {
        String resultStr = stringBuilder.toString();
        resize();
        return resultStr;
    }

    public StringBuilder getStringBuilder() {
        return stringBuilder;
    }

    public void setStringBuilder(StringBuilder stringBuilder) {
        this.stringBuilder = stringBuilder;
    }

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }
}
