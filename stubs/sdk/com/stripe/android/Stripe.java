// Stand-in for the Stripe SDK's Stripe: makes a card token locally for a valid card; no network, charges nothing.
package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.util.TextUtils;

import java.security.SecureRandom;

public class Stripe {
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final String publishableKey;

    public Stripe(String publishableKey) {
        if (TextUtils.isBlank(publishableKey)) {
            throw new IllegalArgumentException("Invalid Publishable Key");
        }
        this.publishableKey = publishableKey;
    }

    /**
     * The key is stored but never used; the Stripe SDK sends the card with it to Stripe's servers
     * to get the token.
     */
    public void createToken(final Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (card.validateCard()) {
                StringBuilder id = new StringBuilder("tok_");
                for (int i = 0; i < 24; i++) {
                    id.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
                }
                callback.onSuccess(new Token(id.toString(), card));
            } else {
                callback.onError(new Exception("Your card's details are invalid"));
            }
        });
    }
}
