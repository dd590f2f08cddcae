/*
 * Shows a switch for turning the email whitelist on or off. The switch starts from the stored
 * state, and each toggle tries to apply the change through EmailWhitelistUtils. Success gives a
 * toast; failure puts the switch back and shows an alert with the error.
 */
package com.belvaren.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import org.jraf.android.backport.switchwidget.Switch;

import com.belvaren.demo.R;
import com.belvaren.util.EmailWhitelistUtils;

public class WhitelistStateFragment extends com.actionbarsherlock.app.SherlockFragment {

    private Switch whitelistSwitch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_change_whitelist_state, container, false);
        whitelistSwitch = (Switch) view.findViewById(R.id.switch_whitelist_state);

        whitelistSwitch.setChecked(EmailWhitelistUtils.isWhitelistEnabled(getSherlockActivity()));
        // The listener is attached after setChecked, so setting the initial state doesn't trigger
        // a write.
        whitelistSwitch.setOnCheckedChangeListener(whitelistCheckedListener);

        setRetainInstance(true);
        getSherlockActivity().getSupportActionBar().setTitle(R.string.title_fragment_change_whitelist_state);

        return view;
    }

    private CompoundButton.OnCheckedChangeListener whitelistCheckedListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (isChecked) {
                if (!EmailWhitelistUtils.setWhitelistEnabled(getSherlockActivity(), true)) {
                    // Detaching the listener while reverting stops setChecked(false) from calling
                    // back here and trying to disable the whitelist. Here this is the anonymous
                    // listener itself, so reattaching it restores normal handling.
                    whitelistSwitch.setOnCheckedChangeListener(null);
                    whitelistSwitch.setChecked(false);
                    whitelistSwitch.setOnCheckedChangeListener(this);
                    showDialog(getString(R.string.error_whitelist_activation));
                } else {
                    Toast.makeText(getSherlockActivity(), getString(R.string.whitelist_enabled), Toast.LENGTH_SHORT).show();
                }
            } else {
                if (!EmailWhitelistUtils.setWhitelistEnabled(getSherlockActivity(), false)) {
                    // Same revert as above, for a failed disable.
                    whitelistSwitch.setOnCheckedChangeListener(null);
                    whitelistSwitch.setChecked(true);
                    whitelistSwitch.setOnCheckedChangeListener(this);
                    showDialog(getString(R.string.error_whitelist_deactivation));
                } else {
                    Toast.makeText(getSherlockActivity(), getString(R.string.whitelist_disabled), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    private void showDialog(final String message) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getSherlockActivity());
        // The message is used as the dialog title, with a single OK button that only closes it.
        builder.setTitle(message);
        builder.setNeutralButton(R.string.ok_cammelcase, null);

        builder.show();
    }
}
