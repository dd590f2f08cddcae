package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.belvaren.demo.R;

public class SaveDiscardDialogFragment extends android.support.v4.app.DialogFragment {
	
	/**
	 * These defaults and the setters are read only in onCreateDialog(Bundle), so a change has effect only if
	 * made before the dialog is built.
	 */
	private int titleRes = R.string.save_discard_title;
	private int messageRes = R.string.save_discard_message;
	private int saveRes = R.string.save_discard_save;
	private int cancelRes = R.string.save_discard_cancel;
	private int discardRes = R.string.save_discard_discard;
	
	public void setTitleRes(int titleRes) { this.titleRes = titleRes; }
	public void setMessageRes(int messageRes) { this.messageRes = messageRes; }
	public void setSaveRes(int saveRes) { this.saveRes = saveRes; }
	public void setCancelRes(int cancelRes) { this.cancelRes = cancelRes; }
	public void setDiscardRes(int discardRes) { this.discardRes = discardRes; }
	
	public static SaveDiscardDialogFragment newInstance() {
		return new SaveDiscardDialogFragment();
	}
	
	/**
	 * The listener becomes the target fragment and pageNum the request code handed back to it.
	 */
	public void setListener(SaveDiscardListener listener, int pageNum) {
		setTargetFragment((android.support.v4.app.Fragment) listener, pageNum);
	}
	
	public static interface SaveDiscardListener {
		void onSave(int pageNum);
		void onCancel(int pageNum);
		void onDiscard(int pageNum);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// getTargetFragment() must return an object implementing SaveDiscardListener, or this cast throws
		// ClassCastException. The builder below uses getActivity() instead.
		final SaveDiscardListener callback = (SaveDiscardListener)getTargetFragment();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(titleRes);
		builder.setMessage(messageRes);
		builder.setPositiveButton(saveRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// getTargetRequestCode() is read at click time, not when the dialog is built.
				callback.onSave(getTargetRequestCode());
			}
		});
		builder.setNegativeButton(discardRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onDiscard(getTargetRequestCode());
			}
		});
		// Cancel is on the neutral button. Closing the dialog with back fires none of the three
		// callbacks.
		builder.setNeutralButton(cancelRes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				callback.onCancel(getTargetRequestCode());
			}
		});
		
		AlertDialog dialog = builder.create();
		return dialog;
	}
}
