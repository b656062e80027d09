package com.fennetro.quran.FaresAbbad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class EmailUtils {
    private EmailUtils() {
    }

    /**
     * Opens the user's mail app with a new message to the address. A context that is not an
     * Activity needs FLAG_ACTIVITY_NEW_TASK to start one. Without any mail app a toast says so.
     */
    public static void send(final Context context, final String address, final String subject, final String text) {
        // A null address gives a bare "mailto:" that leaves the recipient empty.
        final Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (address != null ? address.trim() : "")));
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (text != null) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        if (!(context instanceof Activity)) {
            // Otherwise startActivity from a service or application context throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.error_message, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }
}
