package com.fenlalio.slavesdk;

import android.content.Context;
import android.view.View;

/**
 * The on-screen keypad of OperationActivity (keys key_0 to key_9, key_decimal, key_delete; the
 * amount shows in sum_text, the preauth code in preauth_code_text). Placeholder: it keeps the
 * values but does not drive the keys yet.
 */
class KeyboardHandler {
    private final Context mContext;
    private final View mRootView;
    private final boolean mDecimalAllowed;
    private int mInputType;
    private String mAmount = "";
    private String mPreauthCode = "";

    /**
     * @param inputType 0 for amount entry, 1 for preauth code entry
     */
    KeyboardHandler(Context context, View rootView, int inputType, boolean decimalAllowed) {
        mContext = context;
        mRootView = rootView;
        mInputType = inputType;
        mDecimalAllowed = decimalAllowed;
    }

    String getAmount() {
        return mAmount;
    }

    void setAmount(String amount) {
        mAmount = amount;
    }

    String getPreauthCode() {
        return mPreauthCode;
    }

    void setPreauthCode(String preauthCode) {
        mPreauthCode = preauthCode;
    }

    int getInputType() {
        return mInputType;
    }

    void setInputType(int inputType) {
        mInputType = inputType;
    }

    void reset() {
        mAmount = "";
        mPreauthCode = "";
    }
}
