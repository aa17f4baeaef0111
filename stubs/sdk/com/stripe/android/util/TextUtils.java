// Stand-in for the Stripe SDK's TextUtils: blank-text check.
package com.stripe.android.util;

public final class TextUtils {
    public static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
}
