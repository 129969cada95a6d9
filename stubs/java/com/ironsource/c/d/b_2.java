// Stand-in for the ironSource offerwall SDK's error object (com.ironsource.c.d.b_2, as the game calls it).
package com.ironsource.c.d;

/**
 * An error: a() is its code.
 */
public class b_2 {
    private final int mCode;

    public b_2(int code) {
        mCode = code;
    }

    public int a() {
        return mCode;
    }
}
