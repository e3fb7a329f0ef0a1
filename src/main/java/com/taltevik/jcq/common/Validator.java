/*
 * Implementations report through validate whether their state passes their checks.
 */
package com.taltevik.jcq.common;

public interface Validator {
    boolean validate();
}
