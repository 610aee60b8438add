package push;

import D1.c5;

/**
 * Order matters: PushLoopTask branches on ordinal(), so adding or reordering constants changes how
 * results are handled.
 */
public enum PollResult {
    CYCLE_OK,
    POLL_OK,
    FALLBACK_TO_POLL,
    UNAUTHORIZED,
    RETRY_ERROR;

    private static final a3.a_2 $ENTRIES = c5.a(values());
}
