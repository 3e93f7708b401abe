package com.dalmelia.apdemo.braind.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Asks the user to set up Wi-Fi: one button opens the system Wi-Fi settings, the other closes.
 */
public class SetingWifiFragment extends Fragment {

    private String message;

    public static SetingWifiFragment newInstance(String message) {
        SetingWifiFragment fragment = new SetingWifiFragment();
        fragment.message = message;
        return fragment;
    }

    /**
     * Extra prompt; may be set before the view exists.
     */
    public void setMessage(String msg) {
        message = msg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        if (message != null) {
            TextView messageView = new TextView(getActivity());
            messageView.setGravity(Gravity.CENTER);
            messageView.setText(message);
            layout.addView(messageView);
        }

        Button wifiButton = new Button(getActivity());
        wifiButton.setText("Open Wi-Fi settings");
        wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                getActivity().finish();
            }
        });
        layout.addView(wifiButton);

        Button closeButton = new Button(getActivity());
        closeButton.setText("Close");
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        layout.addView(closeButton);
        return layout;
    }
}
