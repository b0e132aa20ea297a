/*
 * Supplies an RxJava scheduler that hands each task to Android's main thread by posting it through
 * a Handler on the main looper.
 */
package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class RxSchedulers {

    /**
     * Runs the work on the main looper.
     */
    public static Scheduler mainThread() {
        return Schedulers.from(command -> new Handler(Looper.getMainLooper()).post(command));
    }
}
