/*
 * Checks that a tag filter built from a comma-separated list passes a message whose
 * comma-separated tags share at least one entry with the list; spaces after commas are ignored,
 * and a null tag or one made only of commas does not pass. An empty or null expression passes
 * everything, including a null tag.
 */
package com.taltevik.jcq.common.filter;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TagFilterTest {

    @Test
    public void anySharedTagFits() {
        TagFilter filter = new TagFilter("a, b");
        assertTrue(filter.fitFor("b"));
        assertTrue(filter.fitFor("x,a"));
        assertFalse(filter.fitFor("c"));
        assertFalse(filter.fitFor(null));
        assertFalse(filter.fitFor(",,"));
    }

    @Test
    public void emptyExpressionTakesEverything() {
        assertTrue(new TagFilter("").fitFor(null));
        assertTrue(new TagFilter(null).fitFor("any"));
    }
}
