// Stand-in for the sign-in service's login screen (loginmodule LoginActivity).
package com.dalmelia.learn.loginmodule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalmelia.learn.loginmodule.utils.LoginUtils;

public class LoginActivity extends Activity {

    private EditText nameEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Already signed in: answer at once.
        if (LoginUtils.isUserLogin(this)) {
            finishWithState("1");
            return;
        }
        // Leaving with back counts as skipping.
        setResult(RESULT_OK, new Intent().putExtra("loginState", "0"));

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        nameEdit = new EditText(this);
        nameEdit.setHint("User name");
        nameEdit.setSingleLine(true);
        layout.addView(nameEdit, new LinearLayout.LayoutParams(600, LinearLayout.LayoutParams.WRAP_CONTENT));

        Button loginButton = new Button(this);
        loginButton.setText("Sign in");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = nameEdit.getText().toString().trim();
                if (name.length() == 0) {
                    return;
                }
                LoginUtils.getPreferences(LoginActivity.this).edit()
                        .putString(LoginUtils.KEY_USER_NAME, name).apply();
                finishWithState("1");
            }
        });
        layout.addView(loginButton);

        Button skipButton = new Button(this);
        skipButton.setText("Skip");
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithState("0");
            }
        });
        layout.addView(skipButton);

        setContentView(layout);
    }

    private void finishWithState(String loginState) {
        setResult(RESULT_OK, new Intent().putExtra("loginState", loginState));
        finish();
    }
}
