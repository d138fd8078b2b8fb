package app.handler

import kotlinx.coroutines.Delay
import kotlinx.coroutines.q2_2

/**
 * Base of the handler-backed dispatchers; timeouts use the default [Delay] handling.
 */
internal sealed class ChoreographerDispatcher
    : q2_2(), Delay
