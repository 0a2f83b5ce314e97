/*
 * Pairs a method with its integer score, which Report computes as a percentage of the metric
 * baseline.
 */
package de.hybris.tools.system.tgw.report;

public class Usage
{
    private int value;
    private Method method;

    public Usage(final int usage, final Method method)
    {
        this.value = usage;
        this.method = method;
    }

    public int getValue()
    {
        return value;
    }

    public Method getMethod()
    {
        return method;
    }
}
