/*
 * Launch screen: a parent with a stored number goes straight to HomeActivity; otherwise it asks
 * for the number, stores it through UserLocalStore and then opens HomeActivity. No server call is
 * made here, so any number that is not blank is accepted.
 */
package com.bradatec.carmineschoolbus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * The launcher: takes the parent's mobile number, or goes straight home when a user is stored.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final UserLocalStore userLocalStore = new UserLocalStore(this);
        // A stored user skips setContentView entirely, so no views exist on this path.
        if (userLocalStore.getLoggedInUser() != null) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_login);
        final EditText mobile = findViewById(R.id.mobile);
        findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String number = mobile.getText().toString().trim();
                // The check runs on trimmed input, so spaces alone count as empty and nothing is
                // stored.
                if (number.isEmpty()) {
                    mobile.setError(getString(R.string.error_mobile));
                    return;
                }
                userLocalStore.storeUserData(new User(number));
                openHome();
            }
        });
    }

    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        // finish closes login, so Back from the home screen does not return to it.
        finish();
    }
}
