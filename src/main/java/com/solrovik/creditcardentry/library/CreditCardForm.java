package com.solrovik.creditcardentry.library;

import android.content.Context;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * Card entry form. Its children are four EditTexts, in this order: card number, expiry "MM/YY",
 * security code and zip code.
 */
public class CreditCardForm extends LinearLayout {
    private final EditText number;
    private final EditText expiry;
    private final EditText code;
    private final EditText zip;

    public CreditCardForm(Context context) {
        super(context);
        setOrientation(VERTICAL);
        number = field(context, "Card number", InputType.TYPE_CLASS_NUMBER);
        expiry = field(context, "MM/YY", InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
        code = field(context, "Security code", InputType.TYPE_CLASS_NUMBER);
        zip = field(context, "Zip code", InputType.TYPE_CLASS_NUMBER);
    }

    private EditText field(Context context, String hint, int inputType) {
        EditText editText = new EditText(context);
        editText.setHint(hint);
        editText.setInputType(inputType);
        editText.setSingleLine(true);
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return editText;
    }

    private static String digits(EditText editText) {
        return editText.getText().toString().replaceAll("[\\s-]", "");
    }

    /**
     * The number passes the Luhn check with 12 to 19 digits, the expiry is a month 1-12 of this
     * month or later, the security code has 3 or 4 digits and the zip is not empty.
     */
    public boolean isCreditCardValid() {
        return isNumberValid(digits(number)) && isExpiryValid(expiry.getText().toString().trim())
                && digits(code).matches("\\d{3,4}") && zip.getText().toString().trim().length() > 0;
    }

    private static boolean isNumberValid(String digits) {
        if (!digits.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < digits.length(); i++) {
            int digit = digits.charAt(digits.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) digit -= 9;
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    private static boolean isExpiryValid(String text) {
        if (!text.matches("\\d{1,2}/\\d{2}")) return false;
        String[] parts = text.split("/");
        int month = Integer.parseInt(parts[0]);
        int year = 2000 + Integer.parseInt(parts[1]);
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return month >= 1 && month <= 12
                && (year > thisYear || (year == thisYear && month >= now.get(Calendar.MONTH) + 1));
    }

    public CreditCard getCreditCard() {
        return new CreditCard(digits(number), expiry.getText().toString().trim(), digits(code),
                zip.getText().toString().trim());
    }
}
