package push;

import D1.c5;

/**
 * How one connection cycle of PushLoopTask ended; the loop picks its next wait from it.
 */
public enum PollResult {
    CYCLE_OK,
    POLL_OK,
    FALLBACK_TO_POLL,
    UNAUTHORIZED,
    RETRY_ERROR;

    private static final a3.a_2 $ENTRIES = c5.a(values());
}
