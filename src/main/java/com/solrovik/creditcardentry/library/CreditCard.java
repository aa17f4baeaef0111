package com.solrovik.creditcardentry.library;

/**
 * The card as entered in a CreditCardForm: the number's digits, the expiry as "MM/YY", the
 * security code and the billing zip code.
 */
public class CreditCard {
    private final String cardNumber;
    private final String expDate;
    private final String securityCode;
    private final String zipCode;

    public CreditCard(String cardNumber, String expDate, String securityCode, String zipCode) {
        this.cardNumber = cardNumber;
        this.expDate = expDate;
        this.securityCode = securityCode;
        this.zipCode = zipCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpDate() {
        return expDate;
    }

    public String getSecurityCode() {
        return securityCode;
    }

    public String getZipCode() {
        return zipCode;
    }
}
