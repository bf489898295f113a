/*
 * A LiveData that hands each value passed to setValue to observers once, so re-observing after a
 * configuration change does not replay the last value.
 */
package com.ralvilin.malwarfireprotector.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean

class SingleLiveData<T> : MutableLiveData<T>() {
    /**
     * Set by setValue and cleared by the first wrapped observer to run, so with several observers
     * only one receives each value.
     */
    private var pending = AtomicBoolean(false)

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        super.observe(owner, Observer { t ->
            // Deliver only values set since the last delivery
            if (pending.compareAndSet(true, false))
            {
                observer.onChanged(t)
            }
        })
    }

    override fun setValue(value: T) {
        pending.set(true)
        super.setValue(value)
    }
}
