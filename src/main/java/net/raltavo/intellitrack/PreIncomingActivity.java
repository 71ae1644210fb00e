package net.raltavo.intellitrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

public class PreIncomingActivity extends ActionBarActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_incoming);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pre_incoming, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Stores the typed courier code for the connector and then opens the barcode scanner.
     */
    public void doScan(View view) {

        // Пройдем в активити сканирования бар-кодов
        Intent intent = new Intent(this, CaptureActivity.class);
        // затем передадим код курьера
        // читаем

        int dbc = -1;
        // Empty or non-numeric input throws here. The exception is ignored, so dbc stays -1.
        try {
            EditText et = (EditText) findViewById(R.id.courier_code_text);
            String cc = et.getText().toString();
            dbc = Integer.parseInt(cc);
        } catch(Exception e) {
        }
        // Always assigned, so any earlier code is overwritten, with -1 if parsing failed.
        ITRConnector.DELIVERY_BOY_CODE = dbc;

        startActivity(intent);

    }

}
