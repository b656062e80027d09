/*
 * Reads a recipient address, subject and body from the application's string resources and hands
 * them, with the caller's context, to EmailUtils.send.
 */
package com.fennetro.quran.FaresAbbad;

import android.content.Context;
import android.content.res.Resources;

public class Email16917
{
    public void runIntent(Context context)
    {
	final Resources resources = context.getApplicationContext().getResources();
	final String emailAddress = resources.getString(R.string.Email16917_address);
	final String emailSubject = resources.getString(R.string.Email16917_subject);
	final String emailText = resources.getString(R.string.Email16917_text);
	
	EmailUtils.send(context, emailAddress, emailSubject, emailText);
    }
}
