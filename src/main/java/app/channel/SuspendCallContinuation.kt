@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.channel

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * Resume frame for CoroutineUtil.suspendCall; label keeps the point to continue from.
 */
class SuspendCallContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var target: kotlin.jvm.internal.k_2? = null
    var result: Result<Any?> = Result.success(null)

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // Stored so the resumed call can read the outcome from this frame.
        this.result = result
        // Marks the call as resumed so the suspend function continues from its saved state.
        label = label or Int.MIN_VALUE
        return CoroutineUtil.suspendCall(null, null, this)
    }
}
