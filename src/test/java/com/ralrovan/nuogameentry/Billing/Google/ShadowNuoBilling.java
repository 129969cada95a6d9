/*
 * Replaces NuoBilling's two engine-bound natives with recorders that append each call, arguments
 * joined by commas, to a shared list that the billing test reads and clears.
 */
package com.ralrovan.nuogameentry.Billing.Google;

import com.ralrovan.nuogameentry.Billing.NuoBilling;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test shadow of NuoBilling's natives: records what reaches the engine as "name(a,b,...)". */
@Implements(NuoBilling.class)
public class ShadowNuoBilling {
    static final List<String> calls = new ArrayList<>();

    /**
     * Every append takes the list's lock, the same one the test reads and clears under.
     */
    static void record(String s) { synchronized (calls) { calls.add(s); } }

    @Implementation protected static void addProduct(String id, String title, String description, String price, float amount, int amountUnit) {
        record("addProduct(" + id + "," + title + "," + description + "," + price + "," + amount + "," + amountUnit + ")");
    }

    @Implementation protected static boolean pushNativeSignal(int signal, int code, String date, String receipt) {
        // String concatenation prints a null argument as null, so an expected 4,,) shows that
        // empty strings were passed.
        record("pushNativeSignal(" + signal + "," + code + "," + date + "," + receipt + ")");
        return true;
    }
}
