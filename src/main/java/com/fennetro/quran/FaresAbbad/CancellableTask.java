package com.fennetro.quran.FaresAbbad;

/**
 * A background lookup that a screen can abandon, e.g. when its progress dialog is dismissed.
 * AsyncTask subclasses satisfy this through AsyncTask.cancel(boolean).
 */
public interface CancellableTask {
    /**
     * Same contract as AsyncTask.cancel: false when the task could not be cancelled, e.g. because
     * it already finished.
     */
    boolean cancel(boolean mayInterruptIfRunning);
}
