/*
 * Lists pickup and delivery requests as tappable buttons and moves each request to its next
 * status. onCreate optionally rebuilds an ITRConnector from notification preferences and starts
 * GetPickupRequestsTask, which fills the requests map and the button table. doRequestAlert
 * receives the tapped view, looks the request up by the id in its tag, and offers the next status
 * in a dialog. RequestAlertListener starts ModifyRequestTask, which either reloads the list or
 * hands over to package taking, using the selected_customer_id that doRequestAlert stored.
 */
package net.raltavo.intellitrack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.List;

import net.raltavo.intellitrack.beans.PickupRequest;

public class PickupRequestsActivity extends ActionBarActivity {

    private AlertDialog requestAlert;
    /**
     * -1 means the chosen request has no customer. doRequestAlert writes it and ModifyRequestTask
     * reads it later, so the most recently opened dialog decides where package taking starts.
     */
    private int selected_customer_id = -1;

    /**
     * Keyed by request id and rebuilt on every list load, so doRequestAlert only resolves ids that
     * are currently shown.
     */
    private HashMap<Integer, PickupRequest> requests = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup_requests);


        // The flag is only true when the launching intent carries it; otherwise the connector is
        // left as it is. Missing preference keys fall back to false and null.
        boolean from_notif = this.getIntent().getBooleanExtra("from-notification", false);
        if (from_notif) {
            System.out.println("Loading ITRConnector from prefs");
            SharedPreferences prefs = this.getSharedPreferences("gcm-params", 0);
            // restore the connector state saved for notifications
            new ITRConnector(this,
                    prefs.getBoolean("is_delivery_boy", false),
                    prefs.getString("default_tp", null),
                    prefs.getString("session_id", null));

        }

        // The progress bar stays visible and the list stays hidden until this task's onPostExecute
        // swaps them.
        new GetPickupRequestsTask(this).execute();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated, so this activity adds no items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Takes no parameters and runs one fetch per instance, because an AsyncTask can execute only
     * once; each reload creates a new task.
     */
    class GetPickupRequestsTask extends AsyncTask<String, Void, List<PickupRequest>> {
        Context context;

        private GetPickupRequestsTask(Context context) {
            this.context = context;
        }

        @Override
        protected List<PickupRequest> doInBackground(String... params) {
            ITRConnector ic = new ITRConnector(context);
            return ic.getPickupRequests();
        }

        @Override
        protected void onPostExecute(List<PickupRequest> tList) {
            // On an unauthorized reply the user is sent to login, and the spinner and old list
            // stay untouched.
            if (ITRConnector.getLastStatus() == ITRConnector.STATUS_UNAUTHORIZED) {
                ITRConnector.logout();
                // start login
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            } else {
                findViewById(R.id.requestsPorgressBar).setVisibility(View.GONE);

                ScrollView scView = (ScrollView) findViewById(R.id.requests_scroll_view);
                scView.setVisibility(View.VISIBLE);

                LinearLayout rTable = (LinearLayout) findViewById(R.id.requestsTable);
                // The views and the map are cleared together, so no button is left whose id is
                // missing from the map.
                rTable.removeAllViews();
                requests.clear();


                LayoutInflater inflater = LayoutInflater.from(context);

                for(PickupRequest p : tList) {
                    requests.put(p.getId(), p);
                    ViewGroup v = (ViewGroup) inflater.inflate(R.layout.request_row,  null, false);
                    v.setTag(p.getId());
                    // Relies on the request_row layout having the button as its first child.
                    Button btView = (Button) v.getChildAt(0);
                    String info;
                    // A customer id of -1 marks a request without a customer, so the free-text
                    // info is shown instead of a name.
                    if(p.getCustomerId() == -1) {
                        info = p.getInfo();
                    } else {
                        info = p.getCustomerName();
                    }
                    // customize button
                    if(p.getStatus() == 4) { // pickup
                        // Any status other than 4 or 2 keeps the button's default background from
                        // the layout.
                        btView.setBackgroundColor(Color.rgb(255, 103, 0));
                    } else if(p.getStatus() == 2) { // delivery
                        btView.setBackgroundColor(Color.rgb(0, 102, 51));
                    }

                    // Only text longer than 20 characters is cut. For example, a 25-character name
                    // at time 10:30 shows as "10:30", two spaces, the first 20 characters, then
                    // "...". A name of exactly 20 characters is shown whole, with no ellipsis.
                    if(info.length() > 20) {
                        info = info.substring(0, 20);
                        btView.setText(p.getTime() + "  " + info + "...");
                    } else {
                        btView.setText(p.getTime() + "  " + info);
                    }
                    // и прикрепим к кнопке ID заявки
                    btView.setTag(p.getId());
                    rTable.addView(v);
                }
            }
        }
    }


    /**
     * Sends a new status for one request. The returned Integer is not used; what happens next
     * depends only on the connector's last status and on this.status.
     */
    class ModifyRequestTask extends AsyncTask<String, Void, Integer> {
        Context context;
        int rid;
        int status;

        private ModifyRequestTask(Context context, int rid, int status) {
            this.context = context;
            this.rid = rid;
            this.status = status;
        }

        @Override
        protected Integer doInBackground(String... params) {
            ITRConnector ic = new ITRConnector(context);
            return ic.modifyRequest(this.rid, this.status);
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (ITRConnector.getLastStatus() == ITRConnector.STATUS_UNAUTHORIZED) {
                ITRConnector.logout();
                // start login
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
            } else {
                // The list is hidden behind the spinner before navigating or reloading. A reload's
                // onPostExecute reverses this.
                View spinner = findViewById(R.id.requestsPorgressBar);
                spinner.setVisibility(View.VISIBLE);
                ScrollView scView = (ScrollView) findViewById(R.id.requests_scroll_view);
                scView.setVisibility(View.GONE);


                // are we pickup or delivery
                if(this.status == 3) { // switch to taking packages
                    ScreenInfo.setCurrentScreen(ScreenInfo.SCREEN_TAKE_PACKAGE);
                    // need to continue scanning
                    if(selected_customer_id != -1) {
                        Intent intent = new Intent(context, CaptureActivity.class);
                        intent.putExtra("customer-id", selected_customer_id);
                        // Multi-scan is switched on before the scanner opens with the customer id,
                        // which matches what doTake does in TakePackageActivity.
                        ScreenInfo.setMultiScan(true);
                        startActivity(intent);
                    } else { // do manual
                        Intent intent = new Intent(context, TakePackageActivity.class);
                        startActivity(intent);
                    }
                } else { // already in picku mode
                    // reload requests
                    new GetPickupRequestsTask(context).execute();
                }
            }
        }
    }



    /**
     * Maps the current status to the next one: 4 becomes 2 and 2 becomes 3; any other value leaves
     * it at 0. For example, accepting a status-4 request sends 2, and since that is not 3 the list
     * reloads. The same request, now at 2, then offers 3, which leads on to package taking.
     */
    public void doRequestAlert(View view) {
        int rid = (Integer) view.getTag();
        PickupRequest pr = requests.get(rid);

        selected_customer_id = pr.getCustomerId();
        int status = 0;

        if(pr.getStatus() == 4) { // request pickup, so call new status 2 delivery
            status = 2;
        } else if(pr.getStatus() == 2) { // request delivery, status new 3
            status = 3;
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(this);
        ab.setTitle("Заявка " + pr.getTime());
        ab.setMessage(pr.getAlertTitle());
        ab.setCancelable(true);

        // set a listener that we trap for later
        if(status == 2) {
            ab.setPositiveButton("Принять", new RequestAlertListener(this, status, rid));
            ab.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        } else {
            ab.setPositiveButton("Завершить", new RequestAlertListener(this, status, rid));
            ab.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

        // The field keeps only the latest dialog; each tap replaces it.
        this.requestAlert = ab.create();
        // now show it
        this.requestAlert.show();
    }

    /**
     * Holds the status and request id fixed when the dialog was built, so a later list reload
     * cannot change what gets sent.
     */
    class RequestAlertListener implements DialogInterface.OnClickListener {

        private int status, rid;
        private Context context;

        public RequestAlertListener(Context context, int status, int rid) {
            this.status = status;
            this.rid = rid;
            this.context = context;
        }

        public void onClick(DialogInterface dialog, int id) {
            // The dialog is closed before the network task starts, so it cannot be confirmed twice
            // while the request runs.
            dialog.cancel();

            // send the new request status to the server
           new ModifyRequestTask(this.context, this.rid, this.status).execute();
        }
    }

}
