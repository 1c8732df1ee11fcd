package com.bririra.werewolfmafia;

import android.app.Application;

import com.parse.Parse;

/**
 * Starts Parse with the local datastore (the installation is pinned) against the server named in
 * the settings resources.
 */
public class WerewolfMafiaApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server))
                .enableLocalDataStore()
                .build());
    }
}
