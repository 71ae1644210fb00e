/*
 * Lets the user pick a customer by name and then opens the scanner to take packages for that
 * customer. Typing fills the autocomplete list through a background search that fires once each
 * time the trimmed text reaches four characters. needAdapterUpdate is the gate that keeps it from
 * firing again. doTake turns the typed name into a customer id with a static ITRConnector lookup
 * and opens CaptureActivity in multi-scan mode; a zero id shows an error on the field instead.
 */
package net.raltavo.intellitrack;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;

import java.util.List;

import net.raltavo.intellitrack.beans.Customer;

public class TakePackageActivity extends ActionBarActivity {

    private AutoCompleteTextView customerView;

    /**
     * Lets one search run per pass through four characters. Typing "abcd" searches and clears the
     * flag, and "abcde" does not search. Going back to a raw length of 3, such as "abc", sets the
     * flag again, so typing "abcx" searches anew.
     */
    private boolean needAdapterUpdate = true;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_package);
        customerView = (AutoCompleteTextView) findViewById(R.id.take_package_customer);



        customerView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                String goodString = s.toString().trim();

                if(goodString.length() == 4 && needAdapterUpdate) {
                    ProgressBar p = (ProgressBar) findViewById(R.id.progressBar);
                    p.setVisibility(View.VISIBLE);
                    // The field is disabled so the text cannot change while the search runs.
                    // onPostExecute enables it again.
                    customerView.setEnabled(false);
                    needAdapterUpdate = false;
                    new ChangeAdapterListTask(TakePackageActivity.this).execute(goodString);
                } else if(s.length() == 3 && !needAdapterUpdate) {
                    needAdapterUpdate = true;

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.take_package_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        boolean res = true;
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_exit) {
            // Returns true after starting MainActivity; every other item goes to the superclass.
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }

    public void doTake(View view) {

        String cName = customerView.getText().toString().trim();
        // The new instance is not kept. The lookup on the next line is a static call.
        new ITRConnector(getApplicationContext());
        int cid = ITRConnector.getCustomerId(cName);

        // An id of 0 is treated as no matching customer.
        if(cid == 0) {
            customerView.setError(getString(R.string.error_need_customer));
            customerView.requestFocus();
        } else {
            Intent intent = new Intent(this, CaptureActivity.class);
            intent.putExtra("customer-id", cid);
            ScreenInfo.setMultiScan(true);
            startActivity(intent);
        }

    }

    class ChangeAdapterListTask extends AsyncTask<String, Void, List<Customer>> {
        private Context context;

        public ChangeAdapterListTask(Context context) {
            this.context = context;
        }


        @Override
        protected List<Customer> doInBackground(String... params) {
            ITRConnector ic = new ITRConnector(context);
            // params[0] is the trimmed four-character prefix passed from onTextChanged.
            return ic.searchCustomers(params[0]);
        }

        @Override
        protected void onPostExecute(List<Customer> mp) {
            if (ITRConnector.getLastStatus() == ITRConnector.STATUS_UNAUTHORIZED) {
                ITRConnector.logout();
                // start login
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            } else {
                // An empty result keeps the previous adapter.
                if(!mp.isEmpty()) {
                    // remake array
                    String[] data = new String[mp.size()];
                    // Names are copied in the order the search returned them, which is the order
                    // the dropdown shows.
                    int i = 0;
                    for(Customer c : mp) {
                        data[i++] = c.getName();
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_dropdown_item_1line, data);
                    customerView.setAdapter(adapter);
                    // The dropdown is opened at once so the results appear without another
                    // keystroke.
                    customerView.showDropDown();
                }
            }
            // The progress bar is hidden and the field re-enabled on every result, 401 included.
            ((ProgressBar) findViewById(R.id.progressBar)).setVisibility(View.GONE);
            customerView.setEnabled(true);
        }
    }
}
