/*
 * Maps a thread-state name to a display label and a badge style class. Unrecognised names fall
 * back to UNKNOWN.
 */
package de.hybris.tools.system.tgw.report;

import java.util.HashMap;
import java.util.Map;

public enum ThreadState
{
    STATE_RUNNABLE("RUNNABLE", "Runnable", "badge-success"),
    STATE_WAITING("WAITING", "Waiting", ""),
    STATE_TIMED_WAITING("TIMED_WAITING", "Timed waiting", ""),
    STATE_BLOCKED("BLOCKED", "Blocked", "badge-error"),
    STATE_IOWAIT("IOWAIT", "IO Wait", "badge-warning"),
    STATE_UNKNOWN("UNKNOWN", "Unknown", "badge-inverse");

    private static Map<String, ThreadState> map = new HashMap<>();

    /**
     * The constants are already built when this block runs, so the lookup map holds all six
     * states.
     */
    static
    {
        for (final ThreadState s : values())
        {
            map.put(s.state, s);
        }
    }

    private final String state;
    private final String style;
    private final String label;

    /**
     * Takes the label before the style, which differs from the field order.
     */
    private ThreadState(final String state, final String label, final String style)
    {
        this.state = state;
        this.style = style;
        this.label = label;
    }

    public String getStyle()
    {
        return style;
    }

    public String getLabel()
    {
        return label;
    }

    public static ThreadState getState(final String state)
    {
        // A name that is absent, wrong in case, or null returns no entry here and so becomes
        // STATE_UNKNOWN.
        ThreadState s = map.get(state);
        if (s == null)
        {
            s = STATE_UNKNOWN;
        }
        return s;
    }
}
