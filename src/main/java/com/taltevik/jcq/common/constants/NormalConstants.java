/*
 * Binary size multipliers: K is 1024, M is 1048576 and G is 1073741824, which still fits in an
 * int.
 */
package com.taltevik.jcq.common.constants;

public final class NormalConstants {
    public static final int K = 1024;
    public static final int M = K * K;
    public static final int G = M * K;
}
