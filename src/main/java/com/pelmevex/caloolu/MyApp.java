package com.pelmevex.caloolu;

import android.app.Application;

public class MyApp extends Application {

    /** The user's API token, set by the app's screens once the user has one. */
    public static String token_id;
}
