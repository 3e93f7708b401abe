/*
 * Dialog that offers a newer app version, built entirely in code. Its single string argument is
 * the update server's JSON, as AppUpdate.init places it in "dialog_fragment_data". Update starts
 * AppUpdate.download and Later only closes; both finish the hosting activity, which also removes
 * the dialog.
 */
package com.dalmelia.appUpdate.view;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.apdemo.util.LogMgr;
import com.dalmelia.appUpdate.util.AppUpdate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers a newer app version; args is the update server's answer {"versionName":..,"url":..}.
 */
public class UpdateAppFrengment extends DialogFragment {

    private String versionName;
    private String url;

    /**
     * The raw JSON text is stored as-is and parsed only when the view is created.
     */
    public static UpdateAppFrengment newInstance(String args) {
        UpdateAppFrengment fragment = new UpdateAppFrengment();
        Bundle bundle = new Bundle();
        bundle.putString("args", args);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // On bad JSON the error is logged and the dialog is still built.
            JSONObject info = new JSONObject(getArguments().getString("args"));
            versionName = info.getString("versionName");
            url = info.getString("url");
        } catch (JSONException e) {
            LogMgr.e("bad update info: " + e);
        }

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView messageView = new TextView(getActivity());
        messageView.setGravity(Gravity.CENTER);
        messageView.setText("Version " + versionName + " is available. Update now?");
        layout.addView(messageView);

        Button updateButton = new Button(getActivity());
        updateButton.setText("Update");
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // download keeps the application context, so finishing the activity on the next
                // line does not stop the transfer.
                AppUpdate.getInstance().download(getActivity(), url, versionName);
                getActivity().finish();
            }
        });
        layout.addView(updateButton);

        Button laterButton = new Button(getActivity());
        laterButton.setText("Later");
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining only finishes the activity; the next check offers the update again.
                getActivity().finish();
            }
        });
        layout.addView(laterButton);
        return layout;
    }
}
