/*
 * Process-wide bus over one PublishSubject; listen filters by class, and subscribers only get
 * events published after they subscribe.
 */
package com.ralvilin.malwarfireprotector.view.listeners

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

object RxEventBus {
    private val publisher = PublishSubject.create<Any>()

    fun publish(event: Any) {
        publisher.onNext(event)
    }

    fun <T> listen(eventType: Class<T>): Observable<T> = publisher.ofType(eventType)

}
