package net.raltavo.intellitrack;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Home screen. Which actions appear depends on the role flag set at login.
 */
public class MainActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Deliver and take are hidden unless the user logged in as a delivery boy.
		if (!ITRConnector.IS_DELIVERY_BOY) {
			findViewById(R.id.deliverButton).setVisibility(View.GONE);
			findViewById(R.id.takeButton).setVisibility(View.GONE);
		}
		
		TextView tpv = (TextView)findViewById(R.id.current_tp_text_view);
		// DEFAULT_TP is shown as received and prints "null" if login did not supply it.
		tpv.setText("Текущий транзитный пункт:\n" + ITRConnector.DEFAULT_TP);

	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret;
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_exit) {
			// The session is dropped before login opens, so later calls send no session.
			ITRConnector.logout();
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
			ret = true;
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	/**
	 * Back is ignored here. The exit menu item is the way back to login.
	 */
	@Override
	public void onBackPressed() {
	}
	
	
	/**
	 * Each flow records its screen number before opening. Deliver and the fallback both open
	 * CaptureActivity and differ only in SCREEN_DELIVER_PACKAGE versus SCREEN_PACKAGE_INFO. Requests
	 * sets no number.
	 */
	public void doPackage(View view) {
		
		if (view.getId() == R.id.takeButton) {
    		Intent intent = new Intent(this, TakePackageActivity.class);
    		ScreenInfo.setCurrentScreen(ScreenInfo.SCREEN_TAKE_PACKAGE);
			startActivity(intent);
    	} else if (view.getId() == R.id.deliverButton) {
    		Intent intent = new Intent(this, CaptureActivity.class);
    		ScreenInfo.setCurrentScreen(ScreenInfo.SCREEN_DELIVER_PACKAGE);
			startActivity(intent);
    	} else if (view.getId() == R.id.currentTpButton) {
    		Intent intent = new Intent(this, PreIncomingActivity.class);
    		ScreenInfo.setCurrentScreen(ScreenInfo.SCREEN_CURRENT_TP);
			startActivity(intent);
    	} else if (view.getId() == R.id.failedDeliveryButton) {
    		Intent intent = new Intent(this, FailedDeliveryActivity.class);
    		ScreenInfo.setCurrentScreen(ScreenInfo.SCREEN_FAILED_DELIVERY);
			startActivity(intent);
    	} else if (view.getId() == R.id.requestsButton) {
    		Intent intent = new Intent(this, PickupRequestsActivity.class);
			startActivity(intent);
    	} else { 
    		Intent intent = new Intent(this, CaptureActivity.class);
    		ScreenInfo.setCurrentScreen(ScreenInfo.SCREEN_PACKAGE_INFO);
			startActivity(intent);
    	}
		
	}
	
	
}
