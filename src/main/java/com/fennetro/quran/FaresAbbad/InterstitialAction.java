package com.fennetro.quran.FaresAbbad;

import android.content.Context;
import android.content.Intent;

/**
 * What runs once an interstitial is over (or when none is shown): starts the given intent.
 */
public class InterstitialAction implements Runnable {
    private final Context context;
    private final Intent intent;

    public InterstitialAction(Context context, Intent intent) {
        // The context and intent are kept as given and used only when run() is called.
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Runs on whatever thread calls run(); the intent is started as given, with no flags
        // added.
        context.startActivity(intent);
    }
}
