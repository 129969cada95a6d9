// Stand-in for the ironSource offerwall SDK's error object (com.ironsource.c.d.b_2, as the game calls it).
package com.ironsource.c.d;

/**
 * An error: a() is its code, b() its message.
 */
public class b_2 {
    private final int mCode;
    private final String mMessage;

    public b_2(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public int a() {
        return mCode;
    }

    public String b() {
        return mMessage;
    }
}
