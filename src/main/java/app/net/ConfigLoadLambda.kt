package app.net

import android.view.View
import androidx.emoji2.text.a0_2
import com.lornelor.tv.MainActivity
import java.util.concurrent.atomic.AtomicInteger
import n4.c1_2
import n4.t_2
import n4.u0_2
import n4.u_2
import n4.w_2
import org.json.JSONObject
import app.channel.l_2

/**
 * Suspend lambda that holds several coroutine bodies, selected by [kind]:
 * 0 loads the remote config into a [MainActivity], 1 collects a flow into a producer scope,
 * 2 runs migrations against a store, 3 drains an actor's message queue,
 * 4 invokes a suspend block with a value.
 */
class ConfigLoadLambda : x3.h, d4.p_2<Any?, Any?, Any?> {
    /**
     * Resume point of the state machine. 0 is the first entry, and each branch sets it before a
     * call that may suspend. Any value a branch does not expect throws.
     */
    @JvmField
    var label: Int = 0

    @JvmField
    val kind: Int

    /**
     * Meaning depends on kind. For kind 3 it holds the message consumer only while a receive may
     * suspend, and is cleared before the consumer runs.
     */
    @JvmField
    var captured: Any? = null

    @JvmField
    val argument: Any?

    constructor(captured: Any?, argument: Any?, completion: v3.d_2<*>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.captured = captured
        this.argument = argument
    }

    constructor(argument: Any?, completion: v3.d_2<*>?, kind: Int) : super(2, completion) {
        this.kind = kind
        this.argument = argument
    }

    /**
     * Every invocation gets a fresh instance so label starts at 0. Kinds 1 and 2 take the first
     * invoke argument as captured, while kinds 0 and 4 keep the captured value given to the
     * constructor.
     */
    override fun create(value: Any?, completion: v3.d_2<*>): v3.d_2<s3.i_2> {
        return when (kind) {
            0 -> ConfigLoadLambda(captured as MainActivity, argument as String, completion, 0)
            1 -> {
                val lambda = ConfigLoadLambda(argument as androidx.fragment.app.n_2, completion, 1)
                lambda.captured = value
                lambda
            }
            2 -> {
                val lambda = ConfigLoadLambda(argument as List<*>, completion, 2)
                lambda.captured = value
                lambda
            }
            3 -> ConfigLoadLambda(argument as a0_2, completion, 3)
            else -> ConfigLoadLambda(captured as d4.p_2<*, *, *>, argument, completion, 4)
        }
    }

    override fun invoke(p1: Any?, p2: Any?): Any? {
        // The initial result passed in is Unit. Real results arrive only on resumption.
        return (create(p1, p2 as v3.d_2<*>) as ConfigLoadLambda).invokeSuspend(s3.i_2.a)
    }

    @Suppress("UNCHECKED_CAST")
    public override fun invokeSuspend(result: Any?): Any? {
        val unit = s3.i_2.a
        val suspended = w3.a_2.COROUTINE_SUSPENDED
        when (kind) {
            0 -> { // stageConfig
                val activity = captured as MainActivity
                // true means the fetch already ran, and result then holds its text or a failure.
                val resumed = when (label) {
                    0 -> {
                        p4.h.O(result)
                        false
                    }
                    1 -> true
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                try {
                    val fetched: Any?
                    if (resumed) {
                        p4.h.O(result)
                        fetched = result
                    } else {
                        // Fetch the config text off the main thread
                        label = 1
                        fetched = w_2.q(u4.d_2.i, HttpFetcher(argument as String, null, 1), this)
                        if (fetched === suspended) {
                            return suspended
                        }
                    }
                    // Invalid JSON is caught below as an Exception and shows the error dialog.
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
            1 -> { // syncFragments
                when (label) {
                    0 -> {
                        p4.h.O(result)
                        val scope = captured as p4.s_2
                        val flow = argument as androidx.fragment.app.n_2
                        label = 1
                        if (flow.t(scope, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> p4.h.O(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return unit
            }
            2 -> { // gesturalRectsCompat
                when (label) {
                    0 -> {
                        p4.h.O(result)
                        val api = captured as s0.s_2
                        val migrations = argument as List<*>
                        label = 1
                        if (p4.h.b(migrations, api, this) === suspended) {
                            return suspended
                        }
                    }
                    1 -> p4.h.O(result)
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return unit
            }
            3 -> { // get
                val actor = argument as a0_2
                val remainingMessages = actor.j as AtomicInteger
                when (label) {
                    0 -> {
                        p4.h.O(result)
                        // Draining must start with at least one pending message, otherwise check
                        // throws IllegalStateException.
                        check(remainingMessages.get() > 0)
                    }
                    // Here the receive suspended, result is the received message, and the consumer
                    // comes from captured.
                    1 -> {
                        val consumeMessage = captured as s0.n_2
                        p4.h.O(result)
                        captured = null
                        label = 2
                        if (consumeMessage.invoke(result, this) === suspended) {
                            return suspended
                        }
                        // Each consumed message decrements the count. Reaching 0 ends the drain,
                        // otherwise the loop receives the next message.
                        if (remainingMessages.decrementAndGet() == 0) {
                            return unit
                        }
                    }
                    2 -> {
                        p4.h.O(result)
                        if (remainingMessages.decrementAndGet() == 0) {
                            return unit
                        }
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                while (true) {
                    // Stop when the actor's scope is no longer active
                    val job = (actor.g as u_2).d().f(t_2.h) as u0_2?
                    if (job != null && !job.a()) {
                        throw (job as c1_2).x()
                    }
                    val consumeMessage = actor.h as s0.n_2
                    val channel = actor.i as p4.c_2
                    // Set before receiving so that a suspension inside the receive resumes at
                    // label 1 with the consumer available.
                    captured = consumeMessage
                    label = 1
                    val closeUpdater = p4.c_2.h_2
                    val receiversUpdater = p4.c_2.i
                    val receiveSegmentUpdater = p4.c_2.m
                    var segment = receiveSegmentUpdater.get(channel) as l_2
                    var message: Any? = null
                    // Receive the next element from the channel, suspending if none is ready
                    receive@ while (true) {
                        if (channel.r(closeUpdater.get(channel), true)) {
                            throw channel.n()
                        }
                        // Each receive claims a unique position. With segment size s, position
                        // 2s+6 maps to segment 2, index 6.
                        val position = receiversUpdater.getAndIncrement(channel)
                        val segmentSize = p4.e_2.b
                        val segmentId = position / segmentSize
                        val index = (position % segmentSize).toInt()
                        if (segment.c != segmentId) {
                            // When no segment comes back for that id, a fresh position is claimed.
                            segment = channel.l(segmentId, segment) ?: continue@receive
                        }
                        val state = channel.A(segment, index, position, null)
                        if (state === p4.e_2.m) {
                            throw IllegalStateException("unexpected")
                        }
                        // This slot yields no element, so the receive moves on to the next
                        // position.
                        if (state === p4.e_2.o) {
                            if (position < channel.p()) {
                                segment.a()
                            }
                            continue@receive
                        }
                        // No element is ready yet, so a continuation is built and offered to the
                        // same slot so that a sender can resume it.
                        if (state === p4.e_2.n) {
                            val cont = w_2.f(p4.h.x(this))
                            try {
                                val slotState = channel.A(segment, index, position, cont)
                                if (slotState === p4.e_2.m) {
                                    cont.a(segment, index)
                                } else if (slotState === p4.e_2.o) {
                                    if (position < channel.p()) {
                                        segment.a()
                                    }
                                    var current = receiveSegmentUpdater.get(channel) as l_2
                                    // Same claim loop as above, but with the continuation
                                    // installed. A closed channel resumes it with the close
                                    // exception instead of throwing.
                                    retry@ while (true) {
                                        if (channel.r(closeUpdater.get(channel), true)) {
                                            cont.resumeWith(p4.h.m(channel.n()))
                                            break@retry
                                        }
                                        val retryPosition = receiversUpdater.getAndIncrement(channel)
                                        val retrySegmentSize = p4.e_2.b
                                        val retrySegmentId = retryPosition / retrySegmentSize
                                        val retryIndex = (retryPosition % retrySegmentSize).toInt()
                                        val target: l_2 = if (current.c != retrySegmentId) {
                                            channel.l(retrySegmentId, current) ?: continue@retry
                                        } else {
                                            current
                                        }
                                        val retryState = channel.A(target, retryIndex, retryPosition, cont)
                                        if (retryState === p4.e_2.m) {
                                            cont.a(target, retryIndex)
                                            break@retry
                                        }
                                        if (retryState !== p4.e_2.o) {
                                            // With a continuation supplied, this state cannot be
                                            // returned.
                                            if (retryState === p4.e_2.n) {
                                                throw IllegalStateException("unexpected")
                                            }
                                            target.a()
                                            cont.y(retryState, null)
                                            break@retry
                                        }
                                        if (retryPosition < channel.p()) {
                                            target.a()
                                        }
                                        current = target
                                    }
                                } else {
                                    segment.a()
                                    cont.y(slotState, null)
                                }
                            } catch (e: Throwable) {
                                // The continuation is released before the error propagates.
                                cont.x()
                                throw e
                            }
                            // May be the suspended marker, which is handled just below.
                            message = cont.q()
                        } else {
                            segment.a()
                            message = state
                        }
                        break@receive
                    }
                    if (message === suspended) {
                        return suspended
                    }
                    captured = null
                    // label 2 makes a resume after the consumer suspends go straight to the
                    // decrement.
                    label = 2
                    if (consumeMessage.invoke(message, this) === suspended) {
                        return suspended
                    }
                    if (remainingMessages.decrementAndGet() == 0) {
                        return unit
                    }
                }
            }
            else -> { // invoke
                val value: Any?
                when (label) {
                    0 -> {
                        p4.h.O(result)
                        val block = captured as d4.p_2<Any?, Any?, Any?>
                        label = 1
                        // May be the suspended marker, which is returned unchanged to suspend the
                        // caller.
                        value = block.invoke(argument, this)
                    }
                    1 -> {
                        p4.h.O(result)
                        value = result
                    }
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return value
            }
        }
    }
}
