/*
 * Returns to each binding client the binder of a new LoginAuthenticator created around this
 * service.
 */
package com.alvatro.cyfr.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.core.LoginAuthenticator;

public class CyfrAuthService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return new LoginAuthenticator(this).getIBinder();
	}
}
