package com.tornevel.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解将field当作表字段。
 * Column类型和长度由注解制定。只适用于类字段。
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {

    /**
     * 表字段名称
     */
    String name();

    /**
     * 数据库中存储列的类型
     */
    String type() default "";

    /**
     * 数据库中存储的列的长度
     */
    int length() default 0;

    /**
     * 指示该字段是否是该表的要添加的字段
     */
    boolean isAddColumn() default false;
}
