package net.raltavo.intellitrack;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * Screen that takes the signer's name and position and submits all barcodes scanned earlier as one
 * delivery.
 */
public class DoDeliverActivity extends ActionBarActivity {

	private String[] scanned_arr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The barcodes come in the "scanned-list" extra. They are copied into a String array
		// because the task's execute takes String varargs.
		ArrayList<CharSequence> sList = getIntent().getCharSequenceArrayListExtra("scanned-list");
		scanned_arr = new String[sList.size()];
		int i = 0;
		for (CharSequence c : sList) {
			scanned_arr[i++] = c.toString();
		}
		setContentView(R.layout.activity_do_deliver);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_do_deliver, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Click handler bound from the layout. It starts the upload off the UI thread.
	 */
	public void doDeliver(View view) {
    	
		new DoDeliverTask(this).execute(scanned_arr);
		
	}
	
	
	/**
	 * Not static, so onPreExecute can call the enclosing activity's findViewById.
	 */
	class DoDeliverTask extends AsyncTask<String, Void, Object[]> {
		
		private Context context;
		private String signedBy, signedByPosition;
		
		public DoDeliverTask(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			// The signer fields are read on the UI thread and sent as typed. Empty text goes out
			// as an empty parameter.
			EditText sbt = (EditText)findViewById(R.id.deliver_package_signed_by);
			EditText sbpt = (EditText)findViewById(R.id.deliver_package_signed_by_position);
			signedBy = sbt.getText().toString();
			signedByPosition = sbpt.getText().toString();
		}
		
		@Override
		protected Object[] doInBackground(String... barcodes) {
    		
			ITRConnector ic = new ITRConnector(context);
			
			return ic.deliverPackage(signedBy, signedByPosition, barcodes);
    	}


		@Override
    	protected void onPostExecute(Object[] result) {

			String resultStr;
			
			// A 401 from the last server call means the session is gone. The session id is cleared
			// and login opens, with no result dialog.
			if (ITRConnector.getLastStatus() == ITRConnector.STATUS_UNAUTHORIZED) {
				
				// Just return to login page
				ITRConnector.logout();
				Intent intent = new Intent(context, LoginActivity.class);
    			startActivity(intent);
				
			} else {
			
				// result[0] is the status. On STATUS_OK, result[1] and result[2] are the saved and
				// failed counts, and result[3] lists the failures.
				int i_res = (int)result[0];
				switch (i_res) {
					case ITRConnector.STATUS_OK :
						int saved_count = (int)result[1];
						int failed_count = (int)result[2];
						String str_fail = (failed_count > 0 ? (String)result[3] : "");
						// drop the trailing separator
						if (str_fail.length() > 0) {
							str_fail = str_fail.substring(0, str_fail.length() - 1);
						}
						// ":1" and ":2" are placeholders. Example: saved 3 and failed 0 gives "3"
						// and "0"; with failures, ":2" gets the failure list instead of the count.
						resultStr = getString(R.string.deliver_result_ok).
								replace(":1", "" + saved_count).
								replace(":2", "" + (failed_count > 0 ? str_fail : failed_count));
						break;
					// 304 is shown as the package already being recorded.
					case ITRConnector.STATUS_NOT_MODIFIED:
						resultStr = getString(R.string.result_already_exists);
						break;
					default: resultStr = getString(R.string.result_not_ok);
				}
				
				new AlertDialog.Builder(context)
			    .setTitle(R.string.result)
			    .setMessage(resultStr)
			    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) { 
			        	// Confirming the dialog returns to the main screen, whatever the result.
			        	Intent intent = new Intent(context, MainActivity.class);
			        	startActivity(intent);
			        }
			     })
			    .show();
				
			}
			
    	}
		
		
		
	}
	
}
