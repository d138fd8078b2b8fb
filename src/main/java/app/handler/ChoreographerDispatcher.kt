package app.handler

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Base of the handler-backed dispatchers; timeouts use the default [Delay] handling.
 */
internal sealed class ChoreographerDispatcher
    : MainCoroutineDispatcher(), Delay
