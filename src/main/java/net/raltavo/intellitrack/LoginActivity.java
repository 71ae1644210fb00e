/*
 * doLogin reads the two fields and runs LoginTask, which calls ITRConnector.login off the UI
 * thread and gets back only a status code. On STATUS_OK the home screen opens. Any other status,
 * including no answer from the server, marks the password field with the same single error.
 */
package net.raltavo.intellitrack;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;

/**
 * The app's start and the way back after a logout: sends login and password and opens the home
 * screen on success.
 */
public class LoginActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    public void doLogin(View view) {
        EditText loginView = (EditText) findViewById(R.id.login_login);
        EditText passwordView = (EditText) findViewById(R.id.login_password);
        new LoginTask(this).execute(loginView.getText().toString(), passwordView.getText().toString());
    }

    class LoginTask extends AsyncTask<String, Void, Integer> {
        private Context context;

        public LoginTask(Context context) {
            this.context = context;
        }

        @Override
        protected Integer doInBackground(String... params) {
            ITRConnector ic = new ITRConnector(context);
            // Whatever a successful login keeps is stored by the connector; this task sees only
            // the status.
            return ic.login(params[0], params[1]);
        }

        @Override
        protected void onPostExecute(Integer status) {
            if (status == ITRConnector.STATUS_OK) {
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
            } else {
                // The fields keep what was typed so the user can correct it and retry, and focus
                // moves to the password field to show the error.
                EditText passwordView = (EditText) findViewById(R.id.login_password);
                passwordView.setError(getString(R.string.error_login_failed));
                passwordView.requestFocus();
            }
        }
    }
}
