package app.channel

import app.flow.Collector
import app.flow.FlowChannels
import app.net.ConfigLoadLambda
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.newCoroutineContext

/**
 * Coroutine block with two modes: mode 0 sends an element and wraps the outcome in a
 * [SendResult], mode 1 starts a producer and emits everything it produces to a collector.
 */
class SuspendLaunchBlock private constructor(
    val mode: Int,
    val owner: Any?,
    val argument: Any?,
) : suspend (CoroutineScope) -> Any {

    constructor(sender: ChannelSender, element: Any?) : this(0, sender, element)

    /**
     * Argument order is swapped here: the source becomes owner and the collector becomes argument.
     */
    constructor(collector: Collector, source: androidx.fragment.app.n_2) : this(1, source, collector)

    override suspend fun invoke(scope: CoroutineScope): Any {
        when (mode) {
            0 -> {
                // runCatching turns any failure of send into a ClosedResult instead of throwing
                // it.
                val result = runCatching { (owner as ChannelSender).send(argument) }
                return SendResult(if (result.isFailure) ClosedResult(result.exceptionOrNull()) else Unit)
            }
            else -> {
                val block = ConfigLoadLambda(owner as androidx.fragment.app.n_2, null, 1)
                val channel = CoroutineUtil.channel(-2, ArrowSuspend.SUSPEND)
                val producer = ProducerJob(scope.newCoroutineContext(EmptyCoroutineContext), channel)
                // With ATOMIC start, a cancellation that arrives before the block begins does not
                // skip it.
                producer.start(CoroutineStart.ATOMIC, producer, block)
                // The result is Unit no matter what the producer emitted.
                FlowChannels.emitAll(argument as Collector, producer, true)
                return Unit
            }
        }
    }
}
