// Stand-in for the ironSource offerwall SDK's listener (com.ironsource.c.f.n, as the game calls it).
package com.ironsource.c.f;

import com.ironsource.c.d.b_2;

/**
 * a(boolean): availability changed; b(): opened; a(b_2): show failed; a(int, int, boolean):
 * credited (answers whether the credits were taken); b(b_2): credits query failed; c(): closed.
 */
public interface n {
    void a(boolean available);
    void b();
    void a(b_2 error);
    boolean a(int credits, int totalCredits, boolean totalCreditsFlag);
    void b(b_2 error);
    void c();
}
