package app.event

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * App-wide events: publish sends one to every observer of its type.
 */
object EventBus {
    private val events = PublishSubject.create<Any>().toSerialized()

    @JvmStatic
    fun publish(event: Any) = events.onNext(event)

    @JvmStatic
    fun <T : Any> observeEvents(eventType: Class<T>): Observable<T> = events.ofType(eventType)
}
