package com.taltevik.jcq.common.filter;

/**
 * A tag expression sent with pull and subscribe requests, such as "tagA,tagB". The broker matches
 * it against each message's TAGS property with a {@link TagFilter}.
 */
public class FilterExpression {

    private String expression;

    public FilterExpression() {
    }

    public FilterExpression(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    @Override
    public String toString() {
        return "FilterExpression{" + "expression='" + expression + '\'' + '}';
    }
}
