// Stand-in for the Stripe SDK's Token: a card token's id and the card it stands for.
package com.stripe.android.model;

public class Token {
    private final String id;
    private final Card card;

    public Token(String id, Card card) {
        this.id = id;
        this.card = card;
    }

    public String getId() {
        return id;
    }

    public Card getCard() {
        return card;
    }
}
