/*
 * Holds a fixed block of channel cells as a kotlinx.coroutines Segment, keeping each cell's
 * element and state side by side in one atomic array. State changes go through compare-and-set, so
 * when several threads race on a cell only one update wins. When a waiter in a cell is cancelled,
 * onCancellation moves the cell to a done state, clears its element and hands off to cleanupSlot,
 * which may make the channel skip the cell and then removes the slot from the segment.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.channel

import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.Waiter
import kotlinx.coroutines.internal.Segment

class ChannelSegment(id: Long, prev: ChannelSegment?, val channel: Channel?, pointers: Int) : Segment<ChannelSegment>(id, prev, pointers) {
    override val numberOfSlots: Int
        get() = SEGMENT_SIZE

    // Two entries per slot: the element at index * 2, its state at index * 2 + 1.
    val states = AtomicReferenceArray<Any?>(SEGMENT_SIZE * 2)
    /**
     * Slot 3, for example, keeps its element at array index 6 and its state at 7.
     */
    fun setElement(index: Int, value: Any?) {
        states[index * 2] = value
    }

    fun getState(index: Int): Any? = states[index * 2 + 1]
    fun setState(index: Int, value: Any?) {
        states[index * 2 + 1] = value
    }

    /**
     * Returns false when another thread changed the state first; callers reread the state and
     * retry.
     */
    fun casState(index: Int, expected: Any?, new: Any?): Boolean = states.compareAndSet(index * 2 + 1, expected, new)

    // Indices at or above SEGMENT_SIZE address the sender side of a slot.
    override fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext) {
        var i = index
        // Index SEGMENT_SIZE + 2, for example, becomes sender-side slot 2.
        val isSender = i >= SEGMENT_SIZE
        if (isSender) i -= SEGMENT_SIZE
        var state = getState(i)
        // Repeats until the state is one this method can finish on.
        loop@ while (true) {
            when {
                state is Waiter || state is Receiver -> {
                    // A cancelled sender leaves DONE_RCV and a cancelled receiver leaves DONE_SND.
                    val doneState = if (isSender) DONE_RCV else DONE_SND
                    if (casState(i, state, doneState)) {
                        setElement(i, null)
                        cleanupSlot(i, !isSender)
                        if (isSender) channel!!
                        break@loop
                    }
                    // Lost the race, so reread the state and decide again.
                    state = getState(i)
                }

                state === DONE_RCV || state === DONE_SND -> {
                    setElement(i, null)
                    if (isSender) channel!!
                    break@loop
                }

                // An interrupted state is reread until another thread moves it on.
                state === INTERRUPTED_SEND || state === INTERRUPTED_RCV -> {
                    state = getState(i)
                }

                // These states need no cleanup.
                state === POISONED || state === RESUMED || state === CANCELLED -> break@loop
                else -> error("unexpected state: $state")
            }
        }
    }

    // A cancelled receiver also makes the channel skip its cell before the slot is removed.
    fun cleanupSlot(index: Int, isReceiver: Boolean) {
        if (isReceiver) {
            // The global cell number is id * SEGMENT_SIZE + index.
            channel!!.skipCell(id * SEGMENT_SIZE + index)
        }
        remove()
    }
}
