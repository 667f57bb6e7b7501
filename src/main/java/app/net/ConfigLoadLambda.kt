/*
 * Packs five unrelated coroutine bodies into one state machine class: kind picks the body and
 * label marks the step to resume from. The suppressions give it access to internal members of
 * kotlinx.coroutines, DataStore and app.channel. invoke first calls create to get a fresh instance
 * with label 0, then runs invokeSuspend. Whenever a nested call returns COROUTINE_SUSPENDED, the
 * method returns that marker unchanged, and the later resume re-enters invokeSuspend with label
 * already set. Resuming an instance whose label is out of range throws IllegalStateException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package app.net

import android.view.View
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataMigrationInitializer
import androidx.datastore.core.InitializerApi
import app.channel.Actor
import app.channel.Channel
import app.channel.ChannelSegment
import app.channel.FAILED
import app.channel.SEGMENT_SIZE
import app.channel.SUSPEND
import app.channel.SUSPEND_NO_WAITER
import com.lornelor.tv.MainActivity
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.getOrCreateCancellableContinuation
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Suspend lambda that holds several coroutine bodies, selected by [kind]:
 * 0 loads the remote config into a [MainActivity], 1 collects a flow into a producer scope,
 * 2 runs migrations against a store, 3 drains an actor's message queue,
 * 4 invokes a suspend block with a value.
 */
class ConfigLoadLambda : SuspendLambda, Function2<Any?, Any?, Any?> {
    /**
     * Resume point: 0 on first entry, then 1 or 2 after a suspension. Each branch sets it just
     * before the call that may suspend, so the next invokeSuspend continues at the right step.
     */
    @JvmField
    var label: Int = 0

    @JvmField
    val kind: Int

    /**
     * Mutable per-kind state: the activity for kind 0, the producer scope for 1, the initializer
     * API for 2 and the block for 4. For kind 3 it holds the message consumer only while a receive
     * may be pending.
     */
    @JvmField
    var captured: Any? = null

    /**
     * Input fixed at construction: the config URL for kind 0, the flow for 1, the migration list
     * for 2, the actor for 3, and the value handed to the block for 4.
     */
    @JvmField
    val argument: Any?

    constructor(captured: Any?, argument: Any?, completion: Continuation<*>?, kind: Int) : super(2, completion as Continuation<Any?>?) {
        this.kind = kind
        this.captured = captured
        this.argument = argument
    }

    /**
     * Leaves captured null. create sets it afterwards for kinds 1 and 2, and kind 3 fills it
     * during its receive loop.
     */
    constructor(argument: Any?, completion: Continuation<*>?, kind: Int) : super(2, completion as Continuation<Any?>?) {
        this.kind = kind
        this.argument = argument
    }

    /**
     * Copies this instance into a new one whose label is 0, so each invocation runs its own state
     * machine. Only kinds 1 and 2 use value, storing it as captured; kinds 0, 3 and 4 ignore it.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        return when (kind) {
            0 -> ConfigLoadLambda(captured as MainActivity, argument as String, completion, 0)
            1 -> {
                val lambda = ConfigLoadLambda(argument as ChannelFlow<*>, completion, 1)
                lambda.captured = value
                lambda
            }
            2 -> {
                val lambda = ConfigLoadLambda(argument as List<*>, completion, 2)
                lambda.captured = value
                lambda
            }
            3 -> ConfigLoadLambda(argument as Actor, completion, 3)
            else -> ConfigLoadLambda(captured as Function2<*, *, *>, argument, completion, 4)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // p2 is the caller's continuation. Starting with a success of Unit makes the label-0
        // getOrThrow pass through.
        return (create(p1, p2 as Continuation<*>) as ConfigLoadLambda).invokeSuspend(Result.success(Unit))
    }

    @Suppress("UNCHECKED_CAST")
    public override fun invokeSuspend(result: Result<Any?>): Any? {
        val unit = Unit
        val suspended = COROUTINE_SUSPENDED
        when (kind) {
            0 -> {
                val activity = captured as MainActivity
                // resumed tells whether result already carries the fetched text or the fetch still
                // has to start.
                val resumed = when (label) {
                    0 -> {
                        result.getOrThrow()
                        false
                    }
                    1 -> true
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    val fetched: Any?
                    if (resumed) {
                        // A failed fetch is rethrown here, inside the try, so it reaches the error
                        // dialog path the same way a parse failure does.
                        fetched = result.getOrThrow()
                    } else {
                        // Fetch the config text off the main thread
                        label = 1
                        // Runs HttpFetcher on Dispatchers.IO with this lambda as the continuation.
                        // If it suspends, the text arrives on the next invokeSuspend call with
                        // label 1.
                        fetched = (suspend { withContext(Dispatchers.IO, HttpFetcher(argument as String, 1)) })
                            .startCoroutineUninterceptedOrReturn(this)
                        if (fetched === suspended) {
                            return suspended
                        }
                    }
                    // The fetched value must be a String holding a JSON object. A non-String value
                    // or malformed text throws and goes to the catch below.
                    val config = JSONObject(fetched as String)
                    activity.handleConfig(config)
                } catch (e: Exception) {
                    try {
                        activity.checkAndShowErrorDialog()
                    } catch (t: Throwable) {
                        activity.loader.visibility = View.GONE
                        throw t
                    }
                    activity.loader.visibility = View.GONE
                    return unit
                } catch (t: Throwable) {
                    activity.loader.visibility = View.GONE
                    throw t
                }
                activity.loader.visibility = View.GONE
                return unit
            }
            1 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val scope = captured as ProducerScope<Any?>
                        val flow = argument as ChannelFlow<Any?>
                        label = 1
                        // Runs the flow's collect function with the producer scope as receiver. A
                        // failure in the collector comes back on resume and is rethrown by the
                        // label-1 getOrThrow.
                        if (flow.collectToFun.startCoroutineUninterceptedOrReturn(scope, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return unit
            }
            2 -> {
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val api = captured as InitializerApi<Any?>
                        val migrations = argument as List<*>
                        label = 1
                        // Builds the initializer that applies the migrations and runs it against
                        // the store API. Completion or failure comes back through result at label
                        // 1.
                        if (DataMigrationInitializer.getInitializer(migrations as List<DataMigration<Any?>>).startCoroutineUninterceptedOrReturn(api, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return unit
            }
            3 -> {
                val actor = argument as Actor
                // Shared atomic count of messages not yet consumed. This loop keeps consuming
                // until the count reaches zero.
                val remainingMessages = actor.remainingMessages
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        // Precondition: the loop is only started after at least one message has
                        // been counted.
                        check(remainingMessages.get() > 0)
                    }
                    1 -> {
                        // Label 1 means a receive suspended: result holds the message, and
                        // captured holds the consumer saved before receiving.
                        val consumeMessage = captured as suspend (Any?) -> Unit
                        val message = result.getOrThrow()
                        // Cleared before consuming, and label 2 marks that the next resume comes
                        // after consumption.
                        captured = null
                        label = 2
                        if (consumeMessage.startCoroutineUninterceptedOrReturn(message, this) === suspended) {
                            return suspended
                        }
                        // Each consumed message is counted off. Reaching zero ends the loop; any
                        // other count goes on to receive the next message.
                        if (remainingMessages.decrementAndGet() == 0) {
                            return unit
                        }
                    }
                    2 -> {
                        result.getOrThrow()
                        if (remainingMessages.decrementAndGet() == 0) {
                            return unit
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (true) {
                    // Stop when the actor's scope is no longer active
                    val job = actor.scope.coroutineContext[Job]
                    // A scope job that is no longer active ends the loop with its cancellation
                    // exception before another message is taken.
                    if (job != null && !job.isActive) {
                        throw job.getCancellationException()
                    }
                    val consumeMessage = actor.consumeMessage
                    val channel = actor.messageQueue
                    captured = consumeMessage
                    // Set before receiving, so a suspended receive resumes in branch 1 with the
                    // consumer in captured.
                    label = 1
                    val closeUpdater = Channel.sendersAndCloseStatusUpdater
                    val receiversUpdater = Channel.receiversUpdater
                    val receiveSegmentUpdater = Channel.receiveSegmentUpdater
                    var segment = receiveSegmentUpdater.get(channel) as ChannelSegment
                    var message: Any? = null
                    // Receive the next element from the channel, suspending if none is ready
                    receive@ while (true) {
                        if (channel.isClosed(closeUpdater.get(channel), true)) {
                            throw channel.receiveException
                        }
                        // Claims the next receive position, then splits it into a segment and a
                        // cell. For example, with a segment size of 32, position 70 is cell 6 of
                        // segment 2.
                        val position = receiversUpdater.getAndIncrement(channel)
                        val segmentSize = SEGMENT_SIZE
                        val segmentId = position / segmentSize
                        val index = (position % segmentSize).toInt()
                        if (segment.id != segmentId) {
                            // A null segment means this position cannot be used, so the loop
                            // claims a new one.
                            segment = channel.findSegmentReceive(segmentId, segment) ?: continue@receive
                        }
                        val state = channel.updateCellReceive(segment, index, position, null)
                        // No waiter was passed, so the cell cannot park this receiver, and SUSPEND
                        // is treated as impossible.
                        if (state === SUSPEND) {
                            throw IllegalStateException("unexpected")
                        }
                        // FAILED skips the cell. Earlier segments are cleaned when senders have
                        // already passed this position, then the next position is claimed.
                        if (state === FAILED) {
                            if (position < channel.sendersCounter) {
                                segment.cleanPrev()
                            }
                            continue@receive
                        }
                        // Nothing to take yet. The same cell is tried again with a cancellable
                        // continuation as waiter, so a sender can resume it.
                        if (state === SUSPEND_NO_WAITER) {
                            val cont = getOrCreateCancellableContinuation(this.intercepted())
                            try {
                                val slotState = channel.updateCellReceive(segment, index, position, cont)
                                if (slotState === SUSPEND) {
                                    // Parked: the cancellation hook is tied to this cell if the
                                    // receiver is cancelled.
                                    cont.invokeOnCancellation(segment, index)
                                } else if (slotState === FAILED) {
                                    if (position < channel.sendersCounter) {
                                        segment.cleanPrev()
                                    }
                                    var current = receiveSegmentUpdater.get(channel) as ChannelSegment
                                    retry@ while (true) {
                                        if (channel.isClosed(closeUpdater.get(channel), true)) {
                                            // A closed channel resumes the waiter with the
                                            // channel's receive exception and ends the retries.
                                            cont.resumeWith(Result.failure(channel.receiveException))
                                            break@retry
                                        }
                                        val retryPosition = receiversUpdater.getAndIncrement(channel)
                                        val retrySegmentSize = SEGMENT_SIZE
                                        val retrySegmentId = retryPosition / retrySegmentSize
                                        val retryIndex = (retryPosition % retrySegmentSize).toInt()
                                        val target: ChannelSegment = if (current.id != retrySegmentId) {
                                            channel.findSegmentReceive(retrySegmentId, current) ?: continue@retry
                                        } else {
                                            current
                                        }
                                        val retryState = channel.updateCellReceive(target, retryIndex, retryPosition, cont)
                                        if (retryState === SUSPEND) {
                                            cont.invokeOnCancellation(target, retryIndex)
                                            break@retry
                                        }
                                        if (retryState !== FAILED) {
                                            if (retryState === SUSPEND_NO_WAITER) {
                                                throw IllegalStateException("unexpected")
                                            }
                                            target.cleanPrev()
                                            cont.resume(retryState, null)
                                            break@retry
                                        }
                                        if (retryPosition < channel.sendersCounter) {
                                            target.cleanPrev()
                                        }
                                        current = target
                                    }
                                } else {
                                    segment.cleanPrev()
                                    cont.resume(slotState, null)
                                }
                            } catch (e: Throwable) {
                                // On any throw, the claimed continuation is released before the
                                // exception propagates.
                                cont.releaseClaimedReusableContinuation()
                                throw e
                            }
                            // Either the element, when the continuation was already resumed above,
                            // or COROUTINE_SUSPENDED when it parked.
                            message = cont.getResult()
                        } else {
                            segment.cleanPrev()
                            // Any other state is the received element itself.
                            message = state
                        }
                        break@receive
                    }
                    // A suspended receive delivers its element later through branch 1.
                    if (message === suspended) {
                        return suspended
                    }
                    captured = null
                    label = 2
                    if (consumeMessage.startCoroutineUninterceptedOrReturn(message, this) === suspended) {
                        return suspended
                    }
                    if (remainingMessages.decrementAndGet() == 0) {
                        return unit
                    }
                }
            }
            else -> {
                val value: Any?
                when (label) {
                    0 -> {
                        result.getOrThrow()
                        val block = captured as Function2<Any?, Any?, Any?>
                        label = 1
                        // The block runs with this instance as its continuation. If it returns
                        // COROUTINE_SUSPENDED, that is returned as is, and its later value comes
                        // back at label 1.
                        value = block.invoke(argument, this)
                    }
                    1 -> {
                        value = result.getOrThrow()
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                // Kind 4 returns the block's own result rather than Unit.
                return value
            }
        }
    }
}
