package com.meltarix.portal.util.viewmodel

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

/**
 * A value sent through a LiveData that must be handled only once (navigation, messages).
 */
open class Event<out T>(private val content: T) {

    /**
     * Set once by getContentIfNotHandled and never reset. A second observer, or one that
     * subscribes again after a rotation, gets null.
     */
    var hasBeenHandled = false
        private set

    /** The content the first time it is asked for, null afterwards. */
    fun getContentIfNotHandled(): T? =
        if (hasBeenHandled) {
            null
        } else {
            hasBeenHandled = true
            content
        }

    /** The content, whether or not it was handled. */
    fun peekContent(): T = content
}

/**
 * Observes the events of this LiveData and hands each event's content to [onEvent] once.
 */
fun <T> LiveData<out Event<T>>.observeEvent(owner: LifecycleOwner, onEvent: (T) -> Unit) {
    // LiveData hands its last value to every new observer; the handled flag keeps that repeat from
    // reaching onEvent.
    observe(owner) { event ->
        event?.getContentIfNotHandled()?.let(onEvent)
    }
}
