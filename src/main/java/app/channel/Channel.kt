/*
 * Holds the receive half of a lock-free channel whose cells share one numbering and are stored
 * SEGMENT_SIZE to a ChannelSegment. A receive reaches its cell's segment through
 * findSegmentReceive, which only ever moves receiveSegment and receivers forward. It then settles
 * the cell with updateCellReceive, which compares the cell number with sendersCounter and reacts
 * to the state a sender left there. Sender count and close status share the one word
 * sendersAndCloseStatus, so a single read gives both; skipCell moves that word past the cell of a
 * cancelled receive. Shared fields change only through the companion's field updaters or through
 * compare-and-set on cell states.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.channel

import java.util.concurrent.atomic.AtomicLongFieldUpdater
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlinx.coroutines.Waiter
import kotlinx.coroutines.channels.ClosedReceiveChannelException
import kotlinx.coroutines.internal.Symbol
import kotlinx.coroutines.internal.findSegmentInternal

/** Cells in each [ChannelSegment]. */
const val SEGMENT_SIZE = 32

// Cell states.
@JvmField internal val DONE_RCV = Symbol("DONE_RCV")
@JvmField internal val DONE_SND = Symbol("DONE_SND")
/**
 * updateCellReceive never settles on either INTERRUPTED state; it keeps re-reading the cell until
 * the state changes.
 */
@JvmField internal val INTERRUPTED_SEND = Symbol("INTERRUPTED_SEND")
@JvmField internal val INTERRUPTED_RCV = Symbol("INTERRUPTED_RCV")
/**
 * Written by a receive into an empty cell that a sender has already numbered (position below
 * sendersCounter), so that sender finds the cell taken.
 */
@JvmField internal val POISONED = Symbol("POISONED")
/**
 * Set by the one receive that wins the compare-and-set on a waiting sender's cell, before it takes
 * the element, so no second receive can claim the same sender.
 */
@JvmField internal val RESUMED = Symbol("RESUMED")
@JvmField internal val CANCELLED = Symbol("CANCELLED")

// What Channel.updateCellReceive gives when it has no element.
@JvmField internal val SUSPEND = Symbol("SUSPEND")
/**
 * Given instead of SUSPEND when updateCellReceive was called with a null waiter, so nothing was
 * written to the cell.
 */
@JvmField internal val SUSPEND_NO_WAITER = Symbol("SUSPEND_NO_WAITER")
/**
 * The cell yields no element to this receive: it was poisoned, already done, or held a state other
 * than a sender's waiter.
 */
@JvmField internal val FAILED = Symbol("FAILED")

/** A receive waiting in a cell, told apart from a sender's waiter, which stands there bare. */
internal class Receiver(@JvmField val waiter: Waiter)

/**
 * The receive side of a channel whose cells lie in [ChannelSegment]s: each send and each receive
 * takes the next cell number from its own counter, and a sender and a receiver meet in one cell.
 */
class Channel {
    // The senders counter in the low bits, the close status above them.
    @JvmField @Volatile var sendersAndCloseStatus = 0L
    // Count of cells handed to receives; findSegmentReceive raises it only through maxOf, so it
    // never goes back.
    @JvmField @Volatile var receivers = 0L
    @JvmField @Volatile var receiveSegment = ChannelSegment(0, null, this, 0)

    // Low 60 bits of the shared word: for status (1 shl 60) + 5 this gives 5, while status ushr 60
    // gives close status 1.
    val sendersCounter: Long
        get() = sendersAndCloseStatus and SENDERS_MASK

    // Builds a new exception on every read.
    val receiveException: Throwable
        get() = ClosedReceiveChannelException("Channel was closed")

    /** Closed once a close status is set; for a receive, once every element sent before it is taken. */
    fun isClosed(status: Long, forReceive: Boolean): Boolean =
        status ushr SENDERS_BITS != 0L && (!forReceive || receivers >= (status and SENDERS_MASK))

    /**
     * Segment [id], found from [start] on and made when missing. Null when it was removed: the
     * receivers then move on to the first cell of the segment that follows.
     */
    fun findSegmentReceive(id: Long, start: ChannelSegment): ChannelSegment? {
        // The walk goes from start toward id and creates missing segments on the way; it can
        // return a segment with a higher id when segment id was removed.
        val segment = start.findSegmentInternal(id) { next, prev -> ChannelSegment(next, prev, this, 0) }.segment
        receiveSegmentUpdater.accumulateAndGet(this, segment) { current, found -> if (current.id >= found.id) current else found }
        if (segment.id == id) return segment
        // Pushes receivers to the found segment's first cell: for found id 4 that is 4 * 32 = 128,
        // and maxOf keeps a larger value another receive already set.
        receiversUpdater.accumulateAndGet(this, segment.id * SEGMENT_SIZE, ::maxOf)
        return null
    }

    /**
     * Cell [index] of [segment], cell number [position], for a receive: the element of a sender
     * waiting there; [SUSPEND] once [waiter] waits in the cell; [SUSPEND_NO_WAITER] when no sender
     * came yet and there is no waiter; [FAILED] when the cell holds nothing for a receiver.
     */
    @Suppress("UNCHECKED_CAST")
    fun updateCellReceive(segment: ChannelSegment, index: Int, position: Long, waiter: Any?): Any? {
        // Loops because a failed compare-and-set means another thread changed the cell; the new
        // state is read and handled again.
        while (true) {
            val state = segment.getState(index)
            when {
                // No sender has numbered this cell yet, so the receive came first.
                state == null && position >= sendersCounter -> {
                    if (waiter == null) return SUSPEND_NO_WAITER
                    // On failure a sender filled the cell meanwhile, and the loop reads its state
                    // again.
                    if (segment.casState(index, null, Receiver(waiter as Waiter))) return SUSPEND
                }
                // A sender took the cell but has not filled it: poisoned, it sends elsewhere.
                state == null -> if (segment.casState(index, null, POISONED)) return FAILED
                // A bare Waiter is a suspended sender; RESUMED is set first so only this receive
                // goes on to take its element.
                state is Waiter -> if (segment.casState(index, state, RESUMED)) {
                    // The element lives at slot index * 2 of states; it is read before the slot is
                    // cleared, so the segment keeps no reference to it.
                    val element = segment.states[index * 2]
                    segment.setElement(index, null)
                    // DONE_RCV is stored before the sender resumes, so the resumed sender sees a
                    // finished cell.
                    segment.setState(index, DONE_RCV)
                    (state as Continuation<Unit>).resume(Unit)
                    return element
                }
                // An interrupted cell is read again until it settles.
                else -> if (state !== INTERRUPTED_SEND && state !== INTERRUPTED_RCV) return FAILED
            }
        }
    }

    /** The cell of a cancelled receive: when it is the next that a sender would take, senders skip it. */
    fun skipCell(cell: Long) {
        // The word is read once: the compare-and-set succeeds only if no send or close changed it
        // since. For cell 7 with counter 7 the counter becomes 8; with counter 8 nothing happens.
        val status = sendersAndCloseStatus
        if (status and SENDERS_MASK == cell) sendersAndCloseStatusUpdater.compareAndSet(this, status, status + 1)
    }

    companion object {
        /**
         * The top 4 bits of the 64 hold the close status; isClosed treats any non-zero value there
         * as closed.
         */
        private const val SENDERS_BITS = 60
        private const val SENDERS_MASK = (1L shl SENDERS_BITS) - 1

        /**
         * newUpdater looks the field up by name and needs it volatile, so renaming
         * sendersAndCloseStatus, receivers or receiveSegment makes these updaters fail when the
         * class is first used.
         */
        @JvmField
        val sendersAndCloseStatusUpdater: AtomicLongFieldUpdater<Channel> =
            AtomicLongFieldUpdater.newUpdater(Channel::class.java, "sendersAndCloseStatus")

        @JvmField
        val receiversUpdater: AtomicLongFieldUpdater<Channel> = AtomicLongFieldUpdater.newUpdater(Channel::class.java, "receivers")

        @JvmField
        val receiveSegmentUpdater: AtomicReferenceFieldUpdater<Channel, ChannelSegment> =
            AtomicReferenceFieldUpdater.newUpdater(Channel::class.java, ChannelSegment::class.java, "receiveSegment")
    }
}
