package com.meltarix.portal.coroutine

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A scope for work that outlives a screen's lifecycle: one failing child does not cancel the
 * others. Runs on the main thread unless another dispatcher is given.
 */
class CustomScope(dispatcher: CoroutineDispatcher = Dispatchers.Main) : CoroutineScope {
    /**
     * With SupervisorJob, a failing child does not cancel its siblings or the scope.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + dispatcher
}
