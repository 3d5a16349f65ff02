/*
 * Holds an immutable pair of values in two public final fields; create is a static factory that
 * lets the compiler infer both type arguments.
 */
package com.tapsdk.tapad.internal.util;

/**
 * 不可变的两元组
 *
 * @param <A> 参数a类型
 * @param <B> 参数b类型
 */

public class ExpTwoTuple<A, B> {

    public final A paramA;
    public final B paramB;

    public ExpTwoTuple(A paramA, B paramB) {
        this.paramA = paramA;
        this.paramB = paramB;
    }

    public static <A, B> ExpTwoTuple<A, B> create(A paramA, B paramB) {
        return new ExpTwoTuple<>(paramA, paramB);
    }

}
