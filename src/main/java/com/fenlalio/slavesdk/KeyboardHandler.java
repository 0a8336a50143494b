/*
 * Turns taps on the on-screen keypad into the amount or preauth code text the operation screen
 * reads back. The constructor tags each digit key with its digit and registers this handler on all
 * twelve keys. onClick edits whichever string the current input type selects, and show rewrites
 * both text views after every change. Callers can also set, read or clear the strings directly.
 */
package com.fenlalio.slavesdk;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The on-screen keypad of OperationActivity (keys key_0 to key_9, key_decimal, key_delete). The
 * keys edit the amount, shown in sum_text, or the preauth code, shown in preauth_code_text,
 * depending on the input type. The decimal key shows only when decimals are allowed.
 */
class KeyboardHandler implements View.OnClickListener {
    private static final int[] DIGIT_KEYS = {R.id.key_0, R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4,
            R.id.key_5, R.id.key_6, R.id.key_7, R.id.key_8, R.id.key_9};
    /**
     * A preauth code takes no more digits once it has six.
     */
    private static final int PREAUTH_CODE_LENGTH = 6;
    /**
     * The most digits the amount may have after its decimal point.
     */
    private static final int DECIMALS = 2;

    private final TextView mSumText;
    private final TextView mPreauthCodeText;
    private final boolean mDecimalAllowed;
    private int mInputType;
    private String mAmount = "";
    private String mPreauthCode = "";

    /**
     * @param inputType 0 for amount entry, 1 for preauth code entry
     */
    KeyboardHandler(Context context, View rootView, int inputType, boolean decimalAllowed) {
        mInputType = inputType;
        mDecimalAllowed = decimalAllowed;
        mSumText = rootView.findViewById(R.id.sum_text);
        mPreauthCodeText = rootView.findViewById(R.id.preauth_code_text);
        for (int i = 0; i < DIGIT_KEYS.length; i++) {
            View key = rootView.findViewById(DIGIT_KEYS[i]);
            // The tag is the digit's text, which onClick appends as it is, so key_3 adds "3".
            key.setTag(String.valueOf(i));
            key.setOnClickListener(this);
        }
        View decimalKey = rootView.findViewById(R.id.key_decimal);
        // INVISIBLE keeps the key's place in the layout; the listener is still set, so onClick
        // checks mDecimalAllowed again.
        decimalKey.setVisibility(decimalAllowed ? View.VISIBLE : View.INVISIBLE);
        decimalKey.setOnClickListener(this);
        rootView.findViewById(R.id.key_delete).setOnClickListener(this);
        show();
    }

    @Override
    public void onClick(View key) {
        if (key.getId() == R.id.key_delete) {
            // Delete drops the last character of the selected string; an input type other than 0
            // or 1 changes nothing.
            if (mInputType == 0 && !mAmount.isEmpty()) {
                mAmount = mAmount.substring(0, mAmount.length() - 1);
            } else if (mInputType == 1 && !mPreauthCode.isEmpty()) {
                mPreauthCode = mPreauthCode.substring(0, mPreauthCode.length() - 1);
            }
        } else if (key.getId() == R.id.key_decimal) {
            if (mInputType == 0 && mDecimalAllowed && !mAmount.contains(".")) {
                // Only one point is allowed, and a point on an empty amount gives "0.".
                mAmount = (mAmount.isEmpty() ? "0" : mAmount) + ".";
            }
        } else if (mInputType == 1) {
            if (mPreauthCode.length() < PREAUTH_CODE_LENGTH) {
                mPreauthCode += key.getTag();
            }
        } else {
            // Every input type other than 1 reaches this branch and edits the amount.
            int point = mAmount.indexOf('.');
            // For "12.34", point is 2 and the length is 5, so 5 - 2 = 3 > 2 and the digit is
            // dropped; "12.3" still takes one more.
            if (point >= 0 && mAmount.length() - point > DECIMALS) return;
            // A leading zero is replaced rather than followed by another digit.
            mAmount = (mAmount.equals("0") ? "" : mAmount) + key.getTag();
        }
        show();
    }

    private void show() {
        mSumText.setText(mAmount);
        mPreauthCodeText.setText(mPreauthCode);
    }

    String getAmount() {
        return mAmount;
    }

    void setAmount(String amount) {
        // Null becomes "" so that the later isEmpty and length calls hold; the value is not
        // checked against the keypad's rules.
        mAmount = amount == null ? "" : amount;
        show();
    }

    String getPreauthCode() {
        return mPreauthCode;
    }

    void setPreauthCode(String preauthCode) {
        mPreauthCode = preauthCode == null ? "" : preauthCode;
        show();
    }

    int getInputType() {
        return mInputType;
    }

    void setInputType(int inputType) {
        // Neither redraws nor clears either string; the next key press edits the newly selected
        // one.
        mInputType = inputType;
    }

    void reset() {
        mAmount = "";
        mPreauthCode = "";
        show();
    }
}
