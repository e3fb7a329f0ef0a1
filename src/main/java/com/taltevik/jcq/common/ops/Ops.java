/*
 * Runtime-visible annotation for type declarations that tags an operations command class with the
 * target it runs on, defaulting to BROKER_LEADER; because it is @Inherited, subclasses of an
 * annotated class report the same target.
 */
package com.taltevik.jcq.common.ops;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * @description: 运维命令注解
 */
@java.lang.annotation.Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface Ops {

    enum Target {

        /**
         * 类注解：broker leader
         */
        BROKER_LEADER,

        /**
         * 类注解：broker all
         */
        BROKER_ALL,

        MANAGER,

        ADMINSERVER;

    }

    Target target() default Target.BROKER_LEADER;
}
