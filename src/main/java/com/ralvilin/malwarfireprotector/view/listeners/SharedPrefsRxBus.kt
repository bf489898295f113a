/*
 * Message bus keyed by integer codes, with one lazily created PublishSubject per code and
 * subscriptions grouped under an owner object. subscribe attaches a consumer to the code's subject
 * and files it under the owner, publish pushes to that subject, and unsubscribe disposes
 * everything filed under the owner at once.
 */
package com.ralvilin.malwarfireprotector.view.listeners

import android.util.SparseArray

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.PublishSubject

import java.util.HashMap

object SharedPrefsRxBus {
    private val subjectMap = SparseArray<PublishSubject<Any>>()
    private val subscriptionMap = HashMap<Any, CompositeDisposable>()

    // Returns the subject for the code, creating and caching it on first use
    private fun getSubject(subjectCode: Int): PublishSubject<Any> {
        return subjectMap[subjectCode] ?:
        PublishSubject.create<Any>().run {
            subscribeOn(AndroidSchedulers.mainThread())
            subjectMap.put(subjectCode, this)
            return this
        }
    }

    // Returns the disposables tracked for the owner, creating them on first use
    private fun getCompositeDisposable(lifecycle: Any): CompositeDisposable {
        return subscriptionMap[lifecycle] ?:
        CompositeDisposable().run {
            subscriptionMap[lifecycle] = this
            return this
        }
    }

    /**
     * The owner is a map key, so the same object must be passed to unsubscribe; the consumer only
     * sees messages published after this call.
     */
    fun subscribe(subject: Int, lifecycle: Any, consumer: Consumer<Any>) {
        val disposable = getSubject(subject).subscribe(consumer)
        getCompositeDisposable(lifecycle).add(disposable)
    }

    fun unsubscribe(lifecycle: Any) {
        // Removing the entry means a later subscribe for this owner gets a fresh
        // CompositeDisposable; an unknown owner does nothing.
        subscriptionMap.remove(lifecycle)?.clear()
    }

    fun publish(subject: Int, message: Any) {
        getSubject(subject).onNext(message)
    }
}
