package com.belvaren.kiosk;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvaren.demo.R;
import com.belvaren.ui.SplashscreenActivity;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link WarningFragment#newInstance} factory method to
 * create an instance of this fragment.
 * <p>
 * The Warning fragment shows the given warning message and
 * returns to the splash screen when confirmed.
 *
 */
public class WarningFragment extends Fragment {
    /**
     * Argument key for the message that will be displayed
     * by the fragment.
     */
    private static final String ARG_WARNING_MESSAGE = "warning_message";

    /**
     * Stays empty when the fragment has no arguments.
     */
    private String message = "";


    /**
     * The framework recreates fragments through this constructor. The message must therefore
     * travel in the arguments Bundle set by newInstance, which survives recreation.
     */
    public WarningFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param warningMessage message to be displayed on the fragment
     * @return A new instance of fragment WarningFragment.
     */
    public static WarningFragment newInstance(String warningMessage) {
        WarningFragment fragment = new WarningFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WARNING_MESSAGE, warningMessage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The default also applies when null was passed to newInstance, so message is never
            // null.
            message = getArguments().getString(ARG_WARNING_MESSAGE, "");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_crash_warning, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        TextView textView = (TextView) view.findViewById(R.id.error_message);
        ScrollView errorContainer = (ScrollView) view.findViewById(R.id.error_container);

        Button btnExit = (Button) view.findViewById(R.id.btn_ok);
        // Error details are only shown in debug builds
        if (!"release".equals("debug")) {
            // Both operands are fixed literals that never match. This line therefore always runs,
            // and the error container is always hidden.
            errorContainer.setVisibility(View.GONE);
        }

        textView.setText(message);

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int id = v.getId();
                // Only btn_ok has this listener, so the default branch does nothing.
                switch (id) {
                    case R.id.btn_ok:
                        returnToSplashscreen();
                        break;
                    default:
                        break;
                }
            }
        });

    }

    /**
     * Return back to the home-screen (splashscreen)
     */
    private void returnToSplashscreen() {
        // getActivity() is null once the fragment is detached. A late click then does nothing.
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), SplashscreenActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing splash screen and drops the activities
            // above it instead of starting a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(intent);
            // Finishing the host keeps Back from returning to the warning.
            getActivity().finish();
        }
    }
}
