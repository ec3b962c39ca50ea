// Stand-in for the Tormeria SDK's entry point and licence server. It always refuses: init keeps
// nothing that could verify, and no key, setting or date makes isVerifySuccess true.
package com.tormeria.beautylibrary;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public final class MHSDK {
    private MHSDK() {}

    public static void init(Context context, String appId, String appKey) {}

    public static boolean isVerifySuccess() {
        return false;
    }

    public static String getVersion() {
        return "stand-in";
    }

    /** No configuration arrives without a verified licence. */
    public static List<String> getCategories() {
        return Collections.emptyList();
    }
}
