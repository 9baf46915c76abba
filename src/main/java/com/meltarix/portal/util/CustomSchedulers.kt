package com.meltarix.portal.util

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors

/**
 * Schedulers the app creates for its own work.
 */
object CustomSchedulers {

    /**
     * A scheduler with one own thread: the work given to it runs one item at a time, in order.
     */
    @JvmStatic
    fun newSingleThreadExecutorScheduler(): Scheduler =
        Schedulers.from(Executors.newSingleThreadExecutor())
}
