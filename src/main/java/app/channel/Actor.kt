package app.channel

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/**
 * An actor as its drain loop (ConfigLoadLambda kind 3) reads it: the scope it runs in, the consumer
 * of each message, the channel of messages and the count of those pending.
 */
class Actor(
    val scope: CoroutineScope,
    val consumeMessage: suspend (Any?) -> Unit,
    val messageQueue: Channel,
    val remainingMessages: AtomicInteger,
)
