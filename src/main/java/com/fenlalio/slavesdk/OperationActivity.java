/*
 * Screen that collects an amount, a six-digit preauthorization code or both through
 * KeyboardHandler, then sends a purchase, refund, preauthorization, completion or cancellation
 * through the POSHandler singleton and returns the outcome to the caller. The caller picks the
 * operation with the int extra "command" and may pass "tran_ref", "amount" and "preauth_code"; a
 * valid amount or code can start the request without any typing. Before each request,
 * setCompleteListener must register listeners on POSHandler, because the results arrive only
 * through those callbacks. The screen finishes with RESULT_OK and a "transaction_data" extra, or
 * with RESULT_CANCELED and a "pos_status" extra, and onDestroy detaches the listeners again.
 */
package com.fenlalio.slavesdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Single screen for all five command values it handles (1, 2, 9, 10 and 11, titled purchase,
 * refund, preauthorization, completion and cancellation in init). Commands 10 and 11 start on the
 * preauth code input. Command 10 then slides over to the amount input.
 */
public class OperationActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Length of each of the four slide animations that switch between the preauth code layout and
     * the amount layout.
     */
    private static final int ANIMATION_DURATION_MS = 250;

    /**
     * Taken from the "command" intent extra; 0 means no command was given. The other values select
     * the title, the validation path and the POSHandler call.
     */
    private int mCommand = 0;

    private TextView mStatusText;

    private Button mChargeBtn;

    private View mProgressLayout;
    private View mCurrencyLayout;

    private View mPreauthcodeLayout;

    private View mStatusLayout;

    /**
     * Owns the typed amount and preauth code and the current input stage (0 for amount, 1 for
     * preauth code). Every validator and request builder reads from it.
     */
    private KeyboardHandler mKeyboardHandler;

    //for Animation
    private int mScreenWidth = 0;

    /**
     * Set by POSCredentialsListener.askForCredentials and cleared by mAskForCredentials just
     * before the dialog opens, so each request is answered at most once.
     */
    private CredentialsListener mCredentialsListener;

    // Data related to transaction
    private TransactionData mTransactionData;

    /**
     * Initial input stage handed to KeyboardHandler. Example: command 10 gives 1, so the code is
     * entered first, while command 2 gives 0, so the amount is entered first.
     */
    private int inputType;
    /**
     * Amount from the intent, or null. Besides triggering auto-start in init, a non-null value
     * makes a final status finish the screen (see setCompleteListener).
     */
    private String mAmount;
    private String mPreauthCode;
	private String mTransactionRef;

    /**
     * True while the outgoing half of a slide runs. The hide* methods use it to ignore repeated
     * taps, and it is cleared when the incoming slide starts.
     */
    private boolean isInAnimatedTransition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_operation);

        // getIntExtra falls back to 0 when the extra is absent, which the check below treats as no
        // command.
        mCommand = getIntent().getIntExtra("command", 0);
		mTransactionRef = getIntent().getStringExtra("tran_ref");
        mAmount = getIntent().getStringExtra("amount");
        mPreauthCode = getIntent().getStringExtra("preauth_code");

        if (mCommand == 0) {
            Toast.makeText(this, "No command selected", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Cancellation needs only a code and completion needs the code first, so both start on the
        // code input.
        inputType = (mCommand == 11 || mCommand == 10 ? 1 : 0);

        init();

        // Width used as the slide distance by the animation methods.
        mScreenWidth = getDisplayWidth();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        TextView sumText = findViewById(R.id.sum_text);
        // Key is the view id as a string. onRestoreInstanceState reads it back with the same key.
        outState.putString(String.valueOf(sumText.getId()), sumText.getText().toString());

        outState.putString(String.valueOf(mStatusText.getId()), mStatusText.getText().toString());

        // Records whether a request was still awaiting its result, so the restored screen can show
        // progress and listen again.
        outState.putBoolean("progressVisible", mProgressLayout.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        TextView sumText = findViewById(R.id.sum_text);
        // The saved text is pushed into KeyboardHandler rather than only the TextView, so the
        // value used by the next request matches what is shown.
        mKeyboardHandler.setAmount(savedState.getString(String.valueOf(sumText.getId())));

        mStatusText.setText(savedState.getString(String.valueOf(mStatusText.getId())));

        if (savedState.getBoolean("progressVisible")) {
            mProgressLayout.setVisibility(View.VISIBLE);
            // Re-registers the POSHandler listeners for this new instance, since the previous
            // instance's onDestroy replaced or cleared them.
            setCompleteListener();
        }

    }

    /**
     * Setup the UI components.
     */
    private void init() {
        mChargeBtn = findViewById(R.id.charge_btn);
        mStatusText = findViewById(R.id.status_text);
        mProgressLayout = findViewById(R.id.progress_layout);
        mStatusLayout = findViewById(R.id.status_layout);
        mCurrencyLayout = findViewById(R.id.currency_layout);
        mPreauthcodeLayout = findViewById(R.id.preauth_layout);

        // Input root and starting stage are handed over here, and whether decimals are accepted
        // follows the POSHandler setting.
        mKeyboardHandler = new KeyboardHandler(this, findViewById(R.id.root_view), inputType,  POSHandler.isDecimalAllowed());

        TextView currencyText = findViewById(R.id.currency_text);
        currencyText.setText(POSHandler.getCurrency().getCurrencyName());

        // Unmatched commands keep the layout's default title and button text.
        if (mCommand == 1) {
            ((TextView)findViewById(R.id.title_text)).setText(getString(R.string.purchase));
        } else if (mCommand == 2) {
            mChargeBtn.setText(getString(R.string.refund));
            ((TextView)findViewById(R.id.title_text)).setText(getString(R.string.refund));
        } else if (mCommand == 9){
            mChargeBtn.setText(getString(R.string.proceed));
            ((TextView)findViewById(R.id.title_text)).setText(getString(R.string.preauthorization));
        }else if (mCommand == 10) {
            mChargeBtn.setText(getString(R.string.proceed));
            ((TextView) findViewById(R.id.title_text)).setText(getString(R.string.preauthorization_completion));
        } else if (mCommand == 11){
            mChargeBtn.setText(getString(R.string.proceed));
            ((TextView)findViewById(R.id.title_text)).setText(getString(R.string.preauthorization_cancellation));
        }

        // Only one input layout is visible at a time, matching KeyboardHandler's stage.
        if (inputType == 0) {
            mCurrencyLayout.setVisibility(View.VISIBLE);
            mPreauthcodeLayout.setVisibility(View.GONE);
        } else {
            mCurrencyLayout.setVisibility(View.GONE);
            mPreauthcodeLayout.setVisibility(View.VISIBLE);
        }

        mChargeBtn.setOnClickListener(this);

		// If amount is provided via params try to initiate accordingly
        boolean isPreauthCodeValid = false;
        // Both flags stay false when the matching extra is missing or empty.
        boolean isAmountValid = false;
        // A supplied but malformed code (for example "12345" with only five digits) ends the
        // screen instead of letting the user correct it.
        if (mPreauthCode != null && !mPreauthCode.equalsIgnoreCase("")) {
            mKeyboardHandler.setPreauthCode(mPreauthCode);
            if (!checkIfValidPreauthCode()) {
                Toast.makeText(this, R.string.enter_valid_preauth_code, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                isPreauthCodeValid = true;
            }
        }

        // Same rule for a supplied amount: it must pass checkIfValidAmount or the screen finishes.
        if (mAmount != null && !mAmount.equalsIgnoreCase("")) {
            mKeyboardHandler.setAmount(mAmount);
            if (!checkIfValidAmount()) {
                Toast.makeText(this, R.string.enter_valid_amount, Toast.LENGTH_SHORT).show();
                finish();
            } else {
                isAmountValid = true;
            }
        }

        // Starts at once when the supplied data is enough on its own. A valid code suffices for
        // cancellation, and a valid amount for any command except completion. Example: command 2
        // with amount "5" hides the keyboard and sends the refund immediately.
        if ((isPreauthCodeValid && mCommand == 11)
                || (isAmountValid && mCommand != 10)) {
            findViewById(R.id.keyboard_container).setVisibility(View.GONE);
            mStatusLayout.setVisibility(View.VISIBLE);
            mChargeBtn.setVisibility(View.GONE);
            onChargeClicked();
        } else if (isPreauthCodeValid) {
                showInputAmount();
                if (isAmountValid) {
                    findViewById(R.id.keyboard_container).setVisibility(View.GONE);
                    mStatusLayout.setVisibility(View.VISIBLE);
                    mChargeBtn.setVisibility(View.GONE);
                }
                onChargeClicked();

        }


    }


    @Override
    public void onClick(View view) {
        // The charge button is the only view registered with this listener.
        if (view.getId() == mChargeBtn.getId()) {
            onChargeClicked();
        }
    }

    /**
     * Called when the proceed button is pressed based on the command the appropriate gateway method is called.
     */
    private void onChargeClicked() {
        // First stage of a completion: a valid code only slides over to the amount input, and
        // nothing is sent until the button is pressed again in stage 0.
        if (mCommand == 10 && mKeyboardHandler.getInputType() == 1){
            if (!checkIfValidPreauthCode()) {
                Toast.makeText(this, R.string.enter_valid_preauth_code, Toast.LENGTH_SHORT).show();
            }else{
                hidePreauthCodeAnimLayout();
            }
            return;
        }
        // Cancellation is validated on the code alone; every other command, including completion
        // in its amount stage, is validated on the amount.
        if(mCommand == 11) {
            if(!checkIfValidPreauthCode()){
                Toast.makeText(this, R.string.enter_valid_preauth_code, Toast.LENGTH_SHORT).show();
                return;
            }
        }else{
            if (!checkIfValidAmount()) {
                Toast.makeText(this, R.string.enter_valid_amount, Toast.LENGTH_SHORT).show();
                return;
            }
        }


        //check if has printer and ask the merchant for the type he wants,
        // otherwise continue with sending transaction params

        if (POSHandler.getInstance().hasPrinter() && (POSHandler.mDefaultReceiptConfig == -1 || POSHandler.mDefaultReceiptConfig == 4)) {
            // With a printer and a default config of -1 or 4, the dialog picks the receipt type
            // and sends the request itself, so this method stops here.
            showReceiptDialogIfPrinter();
            return;
        }

        if (!POSHandler.getInstance().hasPrinter() && POSHandler.mDefaultReceiptConfig != 4 &&  POSHandler.mDefaultReceiptConfig != 3) {
            // Without a printer and with a default config other than 3 or 4, the e-receipt dialog
            // sends the request instead. Example: no printer and default 3 skips both dialogs and
            // sends with 3.
            askForEReceipt();
            return;
        }

        // Reached only when neither dialog applies, so the configured default is used unchanged.
        int  receiptType = POSHandler.mDefaultReceiptConfig;


        // Listeners are registered before the request so that no status or completion callback is
        // lost.
        setCompleteListener();

        // Auto-started flows show the status layout instead of the progress overlay, and callback
        // descriptions go to mStatusText.
        if (mStatusLayout.getVisibility() != View.VISIBLE) {
            mProgressLayout.setVisibility(View.VISIBLE);
        }

        // Same dispatch as in both dialogs' positive buttons, so a change here must be repeated
        // there. Commands 1 and 9 both call purchase and differ only in the preauthTransaction
        // flag. Commands 10 and 11 send only the code and, for 10, the amount, without a tranRef
        // or receipt config.
        if (mCommand == 1) {
            PaymentParams paymentParams = PaymentParams.builder().
                    productAmount(mKeyboardHandler.getAmount()).

                    preauthTransaction(false).
                    tranRef(mTransactionRef).
                    receiptConfiguration(receiptType)
                    .build();
            POSHandler.getInstance().purchase(paymentParams);
        } else if (mCommand == 9) {
            PaymentParams paymentParams = PaymentParams.builder().
                    productAmount(mKeyboardHandler.getAmount()).
                    preauthTransaction(true).
                    tranRef(mTransactionRef).
                    receiptConfiguration(receiptType).build();
            POSHandler.getInstance().purchase(paymentParams);
        } else if (mCommand == 2) {
            RefundParams refundParams = RefundParams.builder().
                    refundAmount(mKeyboardHandler.getAmount()).
                    tranRef(mTransactionRef).
                    receiptConfiguration(receiptType).build();
            POSHandler.getInstance().refund(refundParams);
        } else if (mCommand == 10) {
            PreauthorizationCompletionParams completionParams = PreauthorizationCompletionParams.builder()
                    .productAmount(mKeyboardHandler.getAmount())
                    .preauthorizationCode(mKeyboardHandler.getPreauthCode()).build();
            POSHandler.getInstance().preAuthCompletion(completionParams);
        } else if (mCommand == 11) {
            PreauthorizationCancellationParams cancellationParams = PreauthorizationCancellationParams.builder()
                    .preauthorizationCode(mKeyboardHandler.getPreauthCode()).build();
            POSHandler.getInstance().preAuthCancellation(cancellationParams);
        }

    }

    /**
     * Validates that the entered amount is not empty and does not exceed
     * 1 000 000 (decimals allowed) / 9 999 999 (no decimals)
     * @return true if the amount is valid
     */
    private boolean checkIfValidAmount() {
        // The amount is normalised by Utils.formatAmount first, and a result of "" counts as
        // missing.
        String amount = Utils.formatAmount(mKeyboardHandler.getAmount());
        if (amount.equalsIgnoreCase("")) return false;

        // Upper bound depends on decimals. Example: with decimals allowed, 1000000.01 fails and
        // 1000000 passes; without decimals, 9999999 passes and 10000000 fails.
        if (Double.parseDouble(amount) > (POSHandler.isDecimalAllowed() ? 1000000f : 9999999f)) return false;

        return true;
    }

    /**
     * Valid only when the code parses as an int and is exactly six characters long. For example
     * "012345" passes, while "12a456" and "1234567" fail. A null code makes parseInt throw
     * NumberFormatException, so it returns false too.
     */
    private boolean checkIfValidPreauthCode(){
        try{
            Integer.parseInt(mKeyboardHandler.getPreauthCode());
        }catch (NumberFormatException e){
            return false;
        }
        return (mKeyboardHandler.getPreauthCode().length()) == 6;
    }

    /**
     * Hide the preauth code layout by swiping it right, then show the amount input
     */
    private void hidePreauthCodeAnimLayout() {
        // Ignores a second press while a slide is already running, which would otherwise chain a
        // second pair of animations.
        if (isInAnimatedTransition) return;

        isInAnimatedTransition = true;

        // Slides the code layout right by one screen width. When it ends, the amount layout slides
        // in from the left.
        TranslateAnimation translateAnim = new TranslateAnimation(0, mScreenWidth, 0, 0);
        translateAnim.setDuration(ANIMATION_DURATION_MS);
        mPreauthcodeLayout.startAnimation(translateAnim);
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showInputAmountAnimLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Animate the preauth code input coming from the right
     */
    private void showInputPreauthCodeAnimLayout() {
        // Enters from the right edge, the reverse of hideAmountAnimLayout's leftward exit.
        TranslateAnimation translateAnim = new TranslateAnimation(mScreenWidth, 0, 0, 0);
        translateAnim.setDuration(ANIMATION_DURATION_MS);
        mPreauthcodeLayout.setAnimation(translateAnim);

        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // The layout swap and the clearing of the transition flag happen as this slide
                // starts, so taps are accepted again during the incoming movement.
                showInputPreauthCode();
                isInAnimatedTransition = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Switches both the visible layout and KeyboardHandler's stage to the code input, so typed
     * digits go to the code.
     */
    private void showInputPreauthCode() {
        mCurrencyLayout.setVisibility(View.GONE);
        mPreauthcodeLayout.setVisibility(View.VISIBLE);
        mKeyboardHandler.setInputType(1);
    }

    /**
     * Hide input currency amount and swipe left
     */
    public void hideAmountAnimLayout() {
        // Used by onBackPressed to return a completion from its amount stage to the code stage,
        // with the same guard against overlapping slides.
        if (isInAnimatedTransition) return;

        isInAnimatedTransition = true;

        // Moves the amount layout off to the left. Its end starts showInputPreauthCodeAnimLayout.
        TranslateAnimation translateAnim = new TranslateAnimation(0, -mScreenWidth, 0, 0);
        translateAnim.setDuration(ANIMATION_DURATION_MS);
        mCurrencyLayout.startAnimation(translateAnim);
        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showInputPreauthCodeAnimLayout();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Animate currency amount coming from left
     */
    private void showInputAmountAnimLayout() {
        // Enters from the left, so together with hidePreauthCodeAnimLayout the screen appears to
        // move as one strip.
        TranslateAnimation translateAnim = new TranslateAnimation(-mScreenWidth, 0, 0, 0);
        translateAnim.setDuration(ANIMATION_DURATION_MS);
        mCurrencyLayout.startAnimation(translateAnim);

        translateAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Swaps layouts and the keyboard stage, and clears the flag set in
                // hidePreauthCodeAnimLayout.
                showInputAmount();
                isInAnimatedTransition = false;
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Set visible currency amount edit text
     */
    private void showInputAmount() {
        mCurrencyLayout.setVisibility(View.VISIBLE);
        mPreauthcodeLayout.setVisibility(View.GONE);
        // Stage 0 routes key presses to the amount.
        mKeyboardHandler.setInputType(0);
    }

    /**
     * Shows dialog with several receipt options if the device has printer
     * the merchant can specify what he wants to do in every transaction
     */
    private void showReceiptDialogIfPrinter() {
        // Receipt choice for devices with a printer; the chosen type is used only for this
        // request.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.choose_receipt));


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View alertBody = inflater.inflate(R.layout.receipt_dialog, null);

        alertBuilder.setView(alertBody);

        alertBuilder.setPositiveButton(getString(R.string.ok).toUpperCase(), null);
        // A null listener leaves the default behaviour: the dialog closes and no request is sent.
        alertBuilder.setNegativeButton(getString(R.string.cancel).toUpperCase(), null);


        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();

        // The listener is attached after show() because getButton returns a button only once the
        // dialog is shown. Replacing the click listener also stops the automatic dismiss, which is
        // why cancel() is called at the end.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Used when none of the three radio buttons is checked.
                int receiptType = IPProtocol.RECEIPT_DO_NOT_PRINT;

                if (((RadioButton) alertBody.findViewById(R.id.receipt_print_automatically_radio)).isChecked()) {
                    receiptType = IPProtocol.RECEIPT_PRINT_AUTOMATICALLY;
                } else if (((RadioButton) alertBody.findViewById(R.id.receipt_after_confirmation_radio)).isChecked()) {
                    receiptType = IPProtocol.RECEIPT_PRINT_AFTER_CONFIRMATION;
                } else if (((RadioButton) alertBody.findViewById(R.id.receipt_only_merchant_copy_radio)).isChecked()) {
                    receiptType = IPProtocol.RECEIPT_PRINT_ONLY_MERCHANT_COPY;
                }

                // As in onChargeClicked: listen first, then show progress, then send.
                setCompleteListener();

                if (mStatusLayout.getVisibility() != View.VISIBLE) {
                    mProgressLayout.setVisibility(View.VISIBLE);
                }

                if (mCommand == 1) {
                    PaymentParams paymentParams = PaymentParams.builder().
                            productAmount(mKeyboardHandler.getAmount()).
                            preauthTransaction(false).
                            tranRef(mTransactionRef).
                            receiptConfiguration(receiptType)
                            .build();
                    POSHandler.getInstance().purchase(paymentParams);
                } else if (mCommand == 9) {
                    PaymentParams paymentParams = PaymentParams.builder().
                            productAmount(mKeyboardHandler.getAmount()).
                            preauthTransaction(true).
                            tranRef(mTransactionRef).
                            receiptConfiguration(receiptType).build();
                    POSHandler.getInstance().purchase(paymentParams);
                } else if (mCommand == 2) {
                    RefundParams refundParams = RefundParams.builder().
                            refundAmount(mKeyboardHandler.getAmount()).
                            tranRef(mTransactionRef).
                            receiptConfiguration(receiptType).build();
                    POSHandler.getInstance().refund(refundParams);
                } else if (mCommand == 10) {
                    PreauthorizationCompletionParams completionParams = PreauthorizationCompletionParams.builder()
                            .productAmount(mKeyboardHandler.getAmount())
                            .preauthorizationCode(mKeyboardHandler.getPreauthCode()).build();
                    POSHandler.getInstance().preAuthCompletion(completionParams);
                } else if (mCommand == 11) {
                    PreauthorizationCancellationParams cancellationParams = PreauthorizationCancellationParams.builder()
                            .preauthorizationCode(mKeyboardHandler.getPreauthCode()).build();
                    POSHandler.getInstance().preAuthCancellation(cancellationParams);
                }

                // Closes the dialog only after the request has been handed to POSHandler.
                alertDialog.cancel();
            }
        });


    }

    /**
     * If the device doesn't have a printer, it asks the merchant
     * if he wants e-receipt
     */

    private void askForEReceipt() {
        // Receipt choice when there is no printer: an e-receipt or no receipt.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle(getString(R.string.choose_receipt));


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        final View alertBody = inflater.inflate(R.layout.e_receipt_dialog, null);

        alertBuilder.setView(alertBody);

        alertBuilder.setPositiveButton(getString(R.string.ok).toUpperCase(), null);
        alertBuilder.setNegativeButton(getString(R.string.cancel).toUpperCase(), null);


        final AlertDialog alertDialog = alertBuilder.create();
        alertDialog.show();

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stays at do-not-print unless the e-receipt radio is checked, which selects 4.
                int receiptType = IPProtocol.RECEIPT_DO_NOT_PRINT;


                if (((RadioButton) alertBody.findViewById(R.id.receipt_e_receipt)).isChecked()) {
                    receiptType = 4;
                }

                // Same listen, show progress, send order as the other two dispatch points.
                setCompleteListener();

                if (mStatusLayout.getVisibility() != View.VISIBLE) {
                    mProgressLayout.setVisibility(View.VISIBLE);
                }

                if (mCommand == 1) {
                    PaymentParams paymentParams = PaymentParams.builder().
                            productAmount(mKeyboardHandler.getAmount()).
                            preauthTransaction(false).
                            tranRef(mTransactionRef).
                            receiptConfiguration(receiptType).
                            build();
                    POSHandler.getInstance().purchase(paymentParams);
                } else if (mCommand == 9) {
                    PaymentParams paymentParams = PaymentParams.builder().
                            productAmount(mKeyboardHandler.getAmount()).
                            preauthTransaction(true).
                            tranRef(mTransactionRef).
                            receiptConfiguration(receiptType).
                            build();
                    POSHandler.getInstance().purchase(paymentParams);
                } else if (mCommand == 2) {
                    RefundParams refundParams = RefundParams.builder().
                            refundAmount(mKeyboardHandler.getAmount()).
                            tranRef(mTransactionRef).
                            receiptConfiguration(receiptType).build();
                    POSHandler.getInstance().refund(refundParams);
                } else if (mCommand == 10) {
                    PreauthorizationCompletionParams completionParams = PreauthorizationCompletionParams.builder()
                            .productAmount(mKeyboardHandler.getAmount())
                            .preauthorizationCode(mKeyboardHandler.getPreauthCode()).build();
                    POSHandler.getInstance().preAuthCompletion(completionParams);
                } else if (mCommand == 11) {
                    PreauthorizationCancellationParams cancellationParams = PreauthorizationCancellationParams.builder()
                            .preauthorizationCode(mKeyboardHandler.getPreauthCode()).build();
                    POSHandler.getInstance().preAuthCancellation(cancellationParams);
                }

                // Dismisses manually, since the overriding click listener prevents the automatic
                // dismiss.
                alertDialog.cancel();
            }
        });


    }

    /**
     * Registers three POSHandler listeners that route status text, completed transactions,
     * credential requests and the cleared signal back to this screen. Each call replaces the
     * previous listeners.
     */
    private void setCompleteListener() {
        // when the transaction is complete just update the UI
        final Toast toast = Toast.makeText(OperationActivity.this, "", Toast.LENGTH_LONG);
        // A single toast is reused for all descriptions, so a newer message replaces the text
        // instead of queueing another toast. Its message view is centred only when the toast
        // exposes a default view.
        TextView toastTV = (toast != null && toast.getView() != null)
                ? (TextView)toast.getView().findViewById(android.R.id.message)
                : null;
        if (toastTV != null) {
            toastTV.setGravity(Gravity.CENTER);
        }



        // These listeners live on the POSHandler singleton and point at this activity. onDestroy
        // swaps the info listener back to the default and drops the other two, so callbacks stop
        // reaching a finished screen.
        POSHandler.getInstance().setPOSInfoListener(new POSInfoListener() {
            @Override
            public void onPOSInfoReceived(final int command, final int status, final String description, Bundle extras) {
                // POS callbacks are not assumed to be on the UI thread, so all view changes are
                // posted to it.
                OperationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // on a final status of the current command, return it to the caller
                        // (a pre-authorisation, 9, is sent as a purchase and reports command 1)
                        if(command == (mCommand == 9 ? 1 : mCommand) &&
                                (status == 24
                                    || status == 23
                                    || status == 3
                                    || status == 26
                                    || status == 4
                                    || status == 2
                                    || status == 10
                                    || status == 7
                                    || status == 5
                                    || status == 28
                                    || status == 43
                                    || status == 45
                                    || status == 44
                                    || status == 70
                                    || status == 59)) {
                            // Final status for the running command. Example: command 9 with
                            // callback command 1 and status 4 matches, while a callback with
                            // command 2 during a purchase does not.
                            mProgressLayout.setVisibility(View.GONE);
                            // A given amount or the auto-start flow returns the status; a typed
                            // amount stays on screen for another try.
                            if (mAmount != null || mStatusLayout.getVisibility() == View.VISIBLE) {
                                // Returns RESULT_CANCELED with the status as "pos_status".
                                finishTransaction(status);
                            }
                        }else if (command == 0 && status == 4) {
                            // Status 4 reported for command 0 only removes the progress overlay.
                            mProgressLayout.setVisibility(View.GONE);
                        } else if ((command == 10 || command == 11) &&
                                (status == 50 || status == 51)) {
                            // preauth completion / cancellation finished
                            mProgressLayout.setVisibility(View.GONE);
                            // Returns whatever onTransactionComplete stored, which is still null
                            // if that callback has not arrived yet.
                            finishTransaction(mTransactionData);
                        }

                        // An empty description leaves the status text and toast unchanged.
                        if (description.equalsIgnoreCase("")) return;

                        // Set data to proper place
                        if (mStatusLayout.getVisibility() == View.VISIBLE) {
                            // The status layout is visible only in auto-started flows, so there
                            // the text stays on screen; otherwise it appears briefly as a toast.
                            mStatusText.setText(description);
                        } else {
                            toast.setText(description);
                            toast.show();
                        }
                    }
                });
            }

            @Override
            public void onTransactionComplete(final TransactionData transactionData) {
                // store the transaction for reference
	            mTransactionData = transactionData;
                // Data is stored before posting, because mAskForCredentials checks for it together
                // with the credentials listener.
                OperationActivity.this.runOnUiThread(mAskForCredentials);
            }
        });

        POSHandler.getInstance().setPOSCredentialsListener(new POSCredentialsListener() {
	        @Override
	        public void askForCredentials(CredentialsListener listener) {
		        // Asked for after the transaction completed: answered through askForCreds.
		        mCredentialsListener = listener;
		        // Whichever of these two callbacks arrives second is the one that opens the
		        // dialog.
		        OperationActivity.this.runOnUiThread(mAskForCredentials);
	        }
        });

        POSHandler.getInstance().setTransactionClearedListener(new PosTransactionClearedListener() {
            @Override
            public void onComplete(int status) {
                // Returns the last stored transaction with RESULT_OK, on the UI thread: the
                // clearing is reported on the terminal link's thread.
                OperationActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Always returns RESULT_OK, even when mTransactionData is still null.
                        finishTransaction(mTransactionData);
                    }
                });
            }
        });
    }

    private void finishTransaction(TransactionData transactionData) {
        // Both finishTransaction overloads reset the keyboard and hide progress before handing
        // back their result.
        mProgressLayout.setVisibility(View.GONE);
        mKeyboardHandler.reset();
        Intent intent = new Intent();
        // Success path: RESULT_OK with the transaction under "transaction_data".
        intent.putExtra("transaction_data", transactionData);
        OperationActivity.this.setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void finishTransaction(int status) {
        mProgressLayout.setVisibility(View.GONE);
        mKeyboardHandler.reset();
        Intent intent = new Intent();
        // Failure path: RESULT_CANCELED with the raw POS status code under "pos_status".
        intent.putExtra("pos_status", status);
        OperationActivity.this.setResult(Activity.RESULT_CANCELED, intent);
        finish();
    }

	/**
	 * Shows the credentials dialog once both the transaction has completed and the POS has asked
	 * for credentials through askForCredentials, on whichever of the two comes last.
	 */
	private final Runnable mAskForCredentials = new Runnable() {
		@Override
		public void run() {
			// Copied to a local so that the field can be cleared before the dialog opens, which
			// keeps the second trigger from opening a duplicate.
			CredentialsListener listener = mCredentialsListener;
			if (listener != null && mTransactionData != null) {
				mCredentialsListener = null;
				askForCreds(listener);
			}
		}
	};

	private void askForCreds(final CredentialsListener listener) {
		// Non-cancelable, so the request is always answered with either credentials or an empty
		// string.
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.enter_credentials);

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		LinearLayout dialogLayout = new LinearLayout(this);
		dialogLayout.setOrientation(LinearLayout.VERTICAL);
		dialogLayout.setLayoutParams(layoutParams);

		final EditText input = new EditText(this);
		// Email-style text input. The value is checked by Utils.isCredentialsValid only when Send
		// is pressed.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setHint(R.string.credentials);
		input.setHintTextColor(getResources().getColor(R.color.shadow_grey));
		dialogLayout.addView(input);

		builder.setView(dialogLayout);

		builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String cred = input.getText().toString();
				// Invalid input is never passed on: a toast is shown and a new dialog opens with
				// the same listener, repeating until the input passes or No receipt is chosen.
				if (Utils.isCredentialsValid(cred)) {
					listener.onCredentialsSet(cred);
				} else {
					Toast.makeText(OperationActivity.this, getString(R.string.enter_valid_credentials), Toast.LENGTH_SHORT).show();
					askForCreds(listener);
				}
			}
		});

		builder.setNegativeButton(R.string.no_receipt, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
                // The empty string is the answer when no receipt is wanted.
                listener.onCredentialsSet("");
			}
		});

		builder.show();
	}

    /**
     * @return width of the display in pixels.
     */
    private int getDisplayWidth() {
        // Full display width in pixels, taken from the default display.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        return displaymetrics.widthPixels;
    }

    @Override
    public void onBackPressed() {
        // Back goes back to the code stage only for a completion in its amount stage with no
        // transaction in progress. Every other case closes the screen normally. Example: command
        // 10, stage 0 and nothing in progress slides to the code input.
        if (Utils.mTransactionInProgress || (mCommand != 10 || mKeyboardHandler.getInputType() != 0)) {
            super.onBackPressed();
        } else {
            hideAmountAnimLayout();
        }
    }

    private void showTransactionDataAlert(TransactionData transactionData) {
        // Builds one "label: value" line per field, and the last line has no trailing newline.
        String message = "Auth code: " + transactionData.getAuthCode() + "\n";
        message += "Approval: " + transactionData.getApproval() + "\n";
        message += "Transaction Local Date: " + transactionData.getTransactionDateLocal() + "\n";
        message += "RRN: " + transactionData.getRRN() + "\n";
        message += "Amount: " + transactionData.getAmount() + "\n";
        message += "Currency: " + transactionData.getCurrencyIsoCode() + "\n";
        message += "Terminal ID: " + transactionData.getTerminalID() + "\n";
        message += "Merchant ID: " + transactionData.getMerchantID() + "\n";
        message += "Merchant Name: " + transactionData.getMerchantName() + "\n";
        message += "Merchant Address Line 1: " + transactionData.getMerchantAddressLine1() + "\n";
        message += "Merchant Address Line 2: " + transactionData.getMerchantAddressLine2() + "\n";
        message += "PAN Masked: " + transactionData.getPANMasked() + "\n";
        message += "Emboss Name: " + transactionData.getEmbossName() + "\n";
        message += "AID: " + transactionData.getAID() + "\n";
        message += "AID Name: " + transactionData.getAIDName() + "\n";
        message += "STAN: " + transactionData.getStan() + "\n";
        message += "Is Signature Required: " + transactionData.isSignatureRequired();

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setTitle("Transaction data");

        alertBuilder.setPositiveButton(getString(R.string.ok).toUpperCase(), null);
        alertBuilder.setMessage(message);

        // Dialog creation and display are posted to the UI thread, so this method may be called
        // from a POS callback thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Restores the default info listener and drops the other two before the activity goes
        // away, so later POS callbacks no longer reach this finished screen.
        POSHandler.getInstance().setDefaultInfoListener();
        POSHandler.getInstance().setPOSCredentialsListener(null);
        POSHandler.getInstance().setTransactionClearedListener(null);
        super.onDestroy();
    }
}
