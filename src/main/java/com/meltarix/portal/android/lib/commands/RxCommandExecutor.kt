package com.meltarix.portal.android.lib.commands

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import timber.log.Timber

/**
 * Runs commands and plain actions on the I/O scheduler.
 */
class RxCommandExecutor {

    /** A Completable that runs the command on the I/O scheduler when subscribed. */
    fun asyncObservable(command: Command<*>): Completable =
        Completable.fromCallable { command.execute() }
            .subscribeOn(Schedulers.io())

    /** Runs the command and hands its result to [onResult] on the main thread; errors are logged. */
    fun <T : Any> execute(command: Command<T>, onResult: (T) -> Unit): Disposable =
        Single.fromCallable { command.execute() }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ onResult(it) }, LogErrorAction(command))

    /** Runs the action on the I/O scheduler; errors are logged. */
    fun execute(action: () -> Unit): Disposable =
        Completable.fromAction { action() }
            .subscribeOn(Schedulers.io())
            .subscribe({ }, LogErrorAction(action))

    /** Error consumer that logs the failure together with the class it came from. */
    class LogErrorAction(private val source: Any) : Consumer<Throwable> {
        // Serves as onError, so a failed command is only logged: onResult is not called and
        // nothing is rethrown. Without an error consumer RxJava hands the error to its global
        // handler.
        override fun accept(throwable: Throwable) {
            // Logs the source's class name, not the command's details; for an anonymous class
            // simpleName is empty.
            Timber.e(throwable, "Command failed in %s", source.javaClass.simpleName)
        }
    }
}
