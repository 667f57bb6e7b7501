@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.internal

import kotlin.coroutines.CoroutineContext

/**
 * kotlinx's internal segment of a concurrent linked list (id, remove, cleanPrev), under the member
 * names that app.channel uses: [size] slots, and [onCancellation] called back by a cancelled waiter.
 */
abstract class Segment<S : Segment<S>>(id: Long, prev: S?, pointers: Int) :
    kotlinx.coroutines.internal.Segment<S>(id, prev, pointers) {
    abstract val size: Int

    abstract fun onCancellation(index: Int, context: CoroutineContext)

    override val numberOfSlots: Int
        get() = size

    override fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext) = onCancellation(index, context)
}
