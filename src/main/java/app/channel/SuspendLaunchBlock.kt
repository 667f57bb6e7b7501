/*
 * Packs two coroutine bodies into one suspend function object chosen by mode. Mode 0 sends
 * argument through the SendChannel held in owner and reports the outcome as a ChannelResult. Mode
 * 1 starts a producer coroutine on a new buffered channel, runs a block built from the ChannelFlow
 * in owner, and forwards everything produced to the FlowCollector in argument.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.channel

import app.net.ConfigLoadLambda
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel.Factory.BUFFERED
import kotlinx.coroutines.channels.ChannelResult
import kotlinx.coroutines.channels.ProducerCoroutine
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.newCoroutineContext

/**
 * Coroutine block with two modes: mode 0 sends an element and wraps the outcome in a
 * [ChannelResult], mode 1 starts a producer and emits everything it produces to a collector.
 */
class SuspendLaunchBlock private constructor(
    val mode: Int,
    val owner: Any?,
    val argument: Any?,
) : suspend (CoroutineScope) -> Any {

    constructor(sender: SendChannel<Any?>, element: Any?) : this(0, sender, element)

    /**
     * The collector is stored in argument and the flow source in owner, the reverse of the
     * parameter order.
     */
    constructor(collector: FlowCollector<Any?>, source: ChannelFlow<Any?>) : this(1, source, collector)

    override suspend fun invoke(scope: CoroutineScope): Any {
        when (mode) {
            0 -> {
                // runCatching turns any failure of send into a closed result instead of throwing
                // it.
                @Suppress("UNCHECKED_CAST")
                val result = runCatching { (owner as SendChannel<Any?>).send(argument) }
                // On failure the exception is wrapped in Closed; on success the result holds Unit.
                return ChannelResult<Unit>(if (result.isFailure) ChannelResult.Closed(result.exceptionOrNull()) else Unit)
            }
            else -> {
                @Suppress("UNCHECKED_CAST", "CAST_NEVER_SUCCEEDS")
                val block = ConfigLoadLambda(owner as ChannelFlow<*>, null, 1) as suspend ProducerScope<Any?>.() -> Unit
                // Holds the default buffer size; a producer that fills it suspends until the
                // collector catches up.
                val channel = kotlinx.coroutines.channels.Channel<Any?>(BUFFERED, BufferOverflow.SUSPEND)
                // The producer's context is derived from the calling scope.
                val producer = ProducerCoroutine(scope.newCoroutineContext(EmptyCoroutineContext), channel)
                // ATOMIC start keeps the producer from being cancelled before its block begins to
                // run.
                producer.start(CoroutineStart.ATOMIC, producer, block)
                @Suppress("UNCHECKED_CAST")
                (argument as FlowCollector<Any?>).emitAll(producer)
                return Unit
            }
        }
    }
}
