package de.hybris.tools.system.tgw.report;

/**
 * A call between two methods, counted from the caller's or the callee's side.
 */
public class Call {
    /**
     * Public fields with no checks; the three counts start at zero.
     */
    public Method method;
    public int cpu;
    public int io;
    public int wall;
}
