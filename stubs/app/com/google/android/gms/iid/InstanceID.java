/*
 * Stand-in for play-services-gcm's InstanceID, which no registry here serves. It hands out one
 * token made for this install and kept in its own preferences; nothing goes over the network.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences("instance-id", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context);
	}

	/**
	 * All three arguments are ignored, so every sender and scope shares one token, unlike the real
	 * InstanceID.
	 */
	public String getToken(String authorizedEntity, String scope, Bundle extras) {
		String token = prefs.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("token", token).commit();
		}
		return token;
	}

}
