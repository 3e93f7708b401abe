// Stand-in for the sign-in service's user centre (loginmodule UserCenterActivity).
package com.dalmelia.learn.loginmodule;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.learn.loginmodule.utils.LoginUtils;

public class UserCenterActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = LoginUtils.getPreferences(this);
        String userName = preferences.getString(LoginUtils.KEY_USER_NAME, null);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        TextView infoView = new TextView(this);
        infoView.setGravity(Gravity.CENTER);
        if (userName == null) {
            infoView.setText("Not signed in");
        } else {
            infoView.setText("Signed in as " + userName
                    + "\nRobot model: " + preferences.getString(LoginUtils.KEY_MODEL_CODE, "-")
                    + "\nRobot serial number: " + preferences.getString(LoginUtils.KEY_SERIAL_NUMBER, "-"));
        }
        layout.addView(infoView);

        if (userName != null) {
            Button logoutButton = new Button(this);
            logoutButton.setText("Sign out");
            logoutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginUtils.getPreferences(UserCenterActivity.this).edit().clear().apply();
                    finish();
                }
            });
            layout.addView(logoutButton);
        }

        setContentView(layout);
    }
}
