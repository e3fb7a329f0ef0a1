/*
 * Runtime-visible annotation on types, inherited by subclasses, carrying a scope and a version
 * that default to INNER and V1 for code reading them by reflection.
 */
package com.taltevik.jcq.common.auth;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 环境注解，可继承。
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Auth {

    /**
     * 作用域声明，默认 INNER。
     */
    Scope scope() default Scope.INNER;

    /**
     * JCQ-SDK 版本号，默认 V1。
     */
    Version version() default Version.V1;

    enum Scope {
        INNER,
        OUTER
    }

    enum Version {
        V1,
        V2
    }
}
