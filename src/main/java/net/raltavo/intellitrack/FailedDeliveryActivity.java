/*
 * Stores the failure details in ITRConnector's static fields and then opens the scanner. They must
 * be set before CaptureActivity sends, because its failed-delivery call reads them afterwards.
 */
package net.raltavo.intellitrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Takes the visit number, the kind of failure and the reason, then opens the scanner, which sends
 * them with the scanned barcodes.
 */
public class FailedDeliveryActivity extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_failed_delivery);
    }

    public void doScan(View view) {
        Spinner visitView = (Spinner) findViewById(R.id.failed_visit_spinner);
        Spinner kindView = (Spinner) findViewById(R.id.failed_kind_spinner);
        EditText reasonView = (EditText) findViewById(R.id.failed_reason_text);

        // The visit items are the numbers themselves; kinds are numbered from 1 as listed.
        ITRConnector.FAILED_VISIT_NUM = Integer.parseInt(visitView.getSelectedItem().toString());
        // For example, the second kind in the list, position 1, is sent as 2.
        ITRConnector.FAILED_TRANSITION = kindView.getSelectedItemPosition() + 1;
        // An empty field is stored as an empty string.
        ITRConnector.FAILED_REASON = reasonView.getText().toString();

        // No extras are passed; ScreenInfo's current screen decides which call the scanner makes.
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivity(intent);
    }
}
