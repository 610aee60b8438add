/*
 * Maps each PollResult ordinal to a fixed case number from 1 to 5 for use by switch statements.
 * Each entry is filled inside its own try, so a constant missing at run time leaves its slot at 0
 * instead of making class setup fail.
 */
package push;

public abstract class PollResultSwitchMap {
    public static final int[] $SwitchMap$push$PollResult;

    static {
        int[] mapping = new int[PollResult.values().length];
        try {
            mapping[PollResult.CYCLE_OK.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[PollResult.POLL_OK.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[PollResult.FALLBACK_TO_POLL.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[PollResult.UNAUTHORIZED.ordinal()] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            mapping[PollResult.RETRY_ERROR.ordinal()] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        $SwitchMap$push$PollResult = mapping;
    }
}
