/*
 * Matches a message's comma-separated tags against a comma-separated subscription expression by
 * comparing hash codes of trimmed tags.
 */
package com.taltevik.jcq.common.filter;

import com.taltevik.jcq.common.constants.Constants;
import com.taltevik.jcq.common.utils.HashUtil;
import com.taltevik.jcq.common.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TagFilter implements MessageFilter {
    /**
     * Hash codes of the expression's tags; left empty when StringUtils.isEmpty rejects the
     * expression, and an empty list makes fitFor accept every message.
     */
    private List<Integer> tagCodes = new ArrayList<Integer>();
    private String expression;

    public TagFilter(String expression) {
        this.expression = expression;
        if (StringUtils.isEmpty(expression)) {
            return;
        }
        // Example: "a, b" splits into "a" and " b", and trimming makes the second "b" before
        // hashing.
        String[] splits = expression.split(Constants.TAG_SEPARATOR_REG);
        for (String split : splits) {
            tagCodes.add(HashUtil.codeFromString(split.trim()));
        }
    }

    @Override
    public boolean fitFor(String tags) {
        if (tagCodes.isEmpty()) {
            return true;
        }
        if (StringUtils.isEmpty(tags)) {
            return false;
        }
        String[] splits = tags.split(Constants.TAG_SEPARATOR_REG);
        if (splits.length == 0) {
            return false;
        }
        for (String tag : splits) {
            // Comparison is on codes only, and any one shared tag is enough, e.g. tags "x,b" fit
            // expression "a,b".
            if (-1 != tagCodes.indexOf(HashUtil.codeFromString(tag.trim()))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "TagFilter{" + "expression='" + expression + '\'' + '}';
    }
}
