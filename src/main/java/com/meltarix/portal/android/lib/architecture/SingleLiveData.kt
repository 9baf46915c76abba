package com.meltarix.portal.android.lib.architecture

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A LiveData for one-time messages: each value set is handed to the observers once, so a screen that
 * starts observing again (for example after a rotation) does not get the old value a second time.
 */
class SingleLiveData<T> : MutableLiveData<T>() {

    /**
     * Set by setValue and cleared by the first wrapped observer that receives the value, so with
     * several observers only one gets each value.
     */
    private val pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner) { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        }
    }

    override fun observeForever(observer: Observer<in T>) {
        super.observeForever { value ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(value)
            }
        }
    }

    override fun setValue(value: T?) {
        // Must be set before super.setValue, which dispatches at once to active observers; set
        // after, they would find it false and drop the value.
        pending.set(true)
        super.setValue(value)
    }
}
