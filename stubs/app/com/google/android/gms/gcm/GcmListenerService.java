/*
 * Stand-in for play-services-gcm's GcmListenerService, which no registry here serves: a plain
 * Service whose onMessageReceived the app overrides. Nothing delivers push messages to it here;
 * a test calls onMessageReceived itself.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
