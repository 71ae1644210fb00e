/*
 * Shows one mail package's details and its transition history. onCreate reads the serialized
 * package from the "mail-package" extra, which must be present. It fills the barcode, date, type,
 * express, sender and receiver fields, then starts GetTransitionsTask with the barcode. The task
 * swaps the spinner for a history list with one row per transition, or sends the user to login if
 * the session is unauthorized.
 */
package net.raltavo.intellitrack;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.raltavo.intellitrack.beans.Customer;
import net.raltavo.intellitrack.beans.MailPackage;
import net.raltavo.intellitrack.beans.Transition;

public class ViewPackageActivity extends ActionBarActivity {

    private MailPackage mailPackage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_package);
        // Every later field read depends on this object, so the launching intent must carry it.
        mailPackage = (MailPackage) getIntent().getSerializableExtra("mail-package");


        TextView bcView = (TextView) findViewById(R.id.view_package_barcode);
        bcView.setText(mailPackage.getBarcode());

        TextView dateView = (TextView) findViewById(R.id.view_package_date);
        dateView.setText(mailPackage.getPackageDate());

        TextView typeView = (TextView) findViewById(R.id.view_package_type);
        typeView.setText(mailPackage.getDeliveryType());

        TextView exView = (TextView) findViewById(R.id.view_package_express);
        exView.setText(mailPackage.getExpressType());

        Customer fromc = mailPackage.getFromCustomer();

        TextView fromNameView = (TextView) findViewById(R.id.view_package_sender);
        fromNameView.setText(fromc.getName());

        TextView fromAddressView = (TextView) findViewById(R.id.view_package_sender_address);
        // Shown as the city, a comma and a space, then the address.
        fromAddressView.setText(fromc.getCity() + ", " + fromc.getAddress());


        TextView toNameView = (TextView) findViewById(R.id.view_package_receiver);
        try {
            // The receiver's personal name is preferred and the company is used when the name is
            // empty. Any exception, such as a null name, leaves the field blank.
            toNameView.setText((mailPackage.getToName().length() > 0) ? mailPackage.getToName() : mailPackage.getToCompany());
        } catch (Exception e) {
            toNameView.setText("");
        }

        TextView toAddressView = (TextView) findViewById(R.id.view_package_receiver_address);
        try {
            // The address line is set only when an address is present. Otherwise the view keeps
            // its text from the layout.
            if (mailPackage.getToAddress().length() > 0) {
                toAddressView.setText(mailPackage.getToCity() + ", " + mailPackage.getToAddress());
            }
        } catch (Exception e) {
            toAddressView.setText("");
        }

        // Started after the static fields are filled, so the details show while the history loads.
        new GetTransitionsTask(this).execute(mailPackage.getBarcode());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_package, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        boolean res = true;
        // Returns true after opening MainActivity; every other item goes to the superclass.
        if (id == R.id.action_exit) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            res = super.onOptionsItemSelected(item);
        }
        return res;
    }


    /**
     * Loads the transitions for the barcode given as the first parameter and renders them into
     * history_layout.
     */
    class GetTransitionsTask extends AsyncTask<String, Void, List<Transition>> {
        Context context;

        private GetTransitionsTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<Transition> doInBackground(String... params) {
            ITRConnector ic = new ITRConnector(context);
            return ic.getTransitions(params[0]);
        }

        @Override
        protected void onPostExecute(List<Transition> tList) {
            // On an unauthorized reply the spinner stays and the history is not shown.
            if (ITRConnector.getLastStatus() == ITRConnector.STATUS_UNAUTHORIZED) {
                ITRConnector.logout();
                // start login
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            } else {
                findViewById(R.id.view_package_spinner).setVisibility(View.GONE);
                LinearLayout layout = (LinearLayout) findViewById(R.id.history_layout);
                layout.setVisibility(View.VISIBLE);
                // Old rows are removed before filling, so running the task again does not
                // duplicate the history.
                layout.removeAllViewsInLayout();

                LayoutInflater inflater = LayoutInflater.from(context);

                for (Transition t : tList) {
                    // Each history_row is expected to have three TextView children, in order:
                    // date, transition point and type.
                    ViewGroup v = (ViewGroup) inflater.inflate(R.layout.history_row, null, false);
                    TextView timeView = (TextView) v.getChildAt(0);
                    timeView.setText(t.getDate());
                    TextView tpView = (TextView) v.getChildAt(1);
                    tpView.setText(t.getTransitionPoint());
                    TextView typeView = (TextView) v.getChildAt(2);
                    typeView.setText(t.getType());

                    // Rows are added in the list's order, so the history appears in the order the
                    // connector returned it.
                    layout.addView(v);
                }

            }
        }
    }

}
