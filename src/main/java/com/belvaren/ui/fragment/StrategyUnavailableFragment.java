package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belvaren.demo.R;

/**
 * Asks whether to go on when a weather strategy is unavailable; the caller's listener handles the
 * answer.
 */
public class StrategyUnavailableFragment extends android.support.v4.app.DialogFragment {
    public static final String TAG = StrategyUnavailableFragment.class.getSimpleName();
    private String positiveLabel;
    private String negativeLabel;
    private DialogInterface.OnClickListener listener;

    /**
     * An instance made through this constructor keeps message, labels and listener null.
     */
    public StrategyUnavailableFragment() {}

    private String message;
    private Context context;
    private int strategyType;

    /**
     * Text is resolved once, here. strategyType 0 selects the satellite message and any other
     * value the internet message.
     */
    public StrategyUnavailableFragment(Context context, DialogInterface.OnClickListener listener, int strategyType){

        this.context = context;

        this.negativeLabel = this.context.getResources().getString(R.string.no);
        this.positiveLabel = this.context.getResources().getString(R.string.yes);
        this.strategyType = strategyType;

        // 0 means the satellite strategy, anything else the internet strategy
        if(this.strategyType == 0)
            this.message = this.context.getResources().getString(R.string.weather_satellite_strategy_not_available);
        else
            this.message = this.context.getResources().getString(R.string.weather_internet_strategy_not_available);


        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One that the system recreated with the empty constructor has no text and no listener,
        // and is not cancelable, so it closes instead of holding the user.
        if (listener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    /**
     * Creates the alert dialog with the yes and no buttons
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Both buttons share one listener, which tells them apart by its which argument.
        // Cancelling is off, so the user must pick one.
        builder.setMessage(message)
                .setPositiveButton(positiveLabel, listener)
                .setNegativeButton(negativeLabel, listener)
                .setCancelable(false);

        return builder.create();
    }

}
