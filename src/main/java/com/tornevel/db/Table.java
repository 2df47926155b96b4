package com.tornevel.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解将一个类当作表，在User类上使用 @Table(name="tb_user") 表示映射到tb_user表上。
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {

    /**
     * 映射数据库对应的表名
     */
    String name();
}
