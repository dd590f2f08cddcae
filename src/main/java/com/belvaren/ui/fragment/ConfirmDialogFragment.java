/*
 * Reusable alert dialog set up through its constructors with a message, optional positive and
 * negative buttons, a title and an icon, where one listener receives every button press. onCreate
 * dismisses an instance that lost its listener, onCreateDialog turns the fields into an
 * AlertDialog, and showInTransaction adds it to the caller's transaction.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belvaren.demo.R;

/**
 *
 * Reusable dialog fragment.
 *
 */
public class ConfirmDialogFragment extends android.support.v4.app.DialogFragment {

    public static final String TAG = ConfirmDialogFragment.class.getSimpleName();

    private String message;
    private String positiveButtonText;
    private String title;
    /**
     * -1 means no negative button; any other value is the string resource id of the button label.
     */
    private int negativeButtonText = -1;
    /**
     * -1 means no icon; any other value is a drawable resource id.
     */
    private int iconRes = -1;
    /**
     * Receives both positive and negative clicks; the which argument tells them apart.
     */
    private DialogInterface.OnClickListener clickListener;

    public ConfirmDialogFragment() {
        super();
    }

    /**
     * Defaults the negative button to the cancel string, so dialogs built this way always get a
     * Cancel button.
     */
    public ConfirmDialogFragment(final String message, final String positiveButton,
                                 final DialogInterface.OnClickListener clickListener) {
        this.negativeButtonText = R.string.cancel;
        this.message            = message;
        this.positiveButtonText = positiveButton;
        this.clickListener      = clickListener;
    }

    public ConfirmDialogFragment(final String message,
                                 final String positiveButton,
                                 final int negativeButton,
                                 final DialogInterface.OnClickListener clickListener) {
        this.negativeButtonText = negativeButton;
        this.message            = message;
        this.positiveButtonText = positiveButton;
        this.clickListener      = clickListener;
    }

    public ConfirmDialogFragment(final String message, final String positiveButton,
                                 final DialogInterface.OnClickListener onClickListener,
                                 final String title,
                                 final int iconRes) {
        // Delegating gives this variant the default cancel button too.
        this(message, positiveButton, onClickListener);
        this.title = title;
        this.iconRes = iconRes;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One that the system recreated with the empty constructor has lost its text and its
        // listener, so it closes instead of showing an empty dialog.
        if (clickListener == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (message != null) {
            builder.setMessage(message);
        }

        // For example, the four-argument constructor called with -1 gives a dialog with only a
        // positive button.
        if (negativeButtonText != -1) {
            builder.setNegativeButton(negativeButtonText, clickListener);
        }

        if (positiveButtonText != null) {
            builder.setPositiveButton(positiveButtonText, clickListener);
        }

        if (title != null) {
            builder.setTitle(title);
        }

        if (iconRes != -1) {
            builder.setIcon(iconRes);
        }

        // Not cancelable, so the dialog closes only through one of its buttons. One without
        // buttons stays cancelable.
        builder.setCancelable(false);
        setCancelable(positiveButtonText == null && negativeButtonText == -1);

        return builder.create();
    }

    @Override
    public int show(final android.support.v4.app.FragmentTransaction transaction, final String tag) {
        // Always takes the true branch, so show() commits allowing state loss.
        return showInTransaction(transaction, tag, true);
    }

    public int showInTransaction(final android.support.v4.app.FragmentTransaction transaction,
                                 final String tag,
                                 final boolean shouldApplyBackStack) {

        // The returned int is the commit identifier from the transaction.
        transaction.add(this, tag);

        // commitAllowingStateLoss does not throw when the activity has already saved its state,
        // whereas commit() throws IllegalStateException in that case.
        if (shouldApplyBackStack)
            return transaction.commitAllowingStateLoss();
        else
            return transaction.commit();
    }
}
