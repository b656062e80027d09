/*
 * An abstract content provider base holding a Boolean flag that each thread sees separately.
 */
package com.fennetro.quran.FaresAbbad;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();
}
