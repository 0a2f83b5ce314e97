/*
 * One node of a call graph built from sampled stacks. Each update counts a sample on the method
 * and records the caller link in both directions: in this method's in set and in the caller's out
 * set, as Call entries carrying per-link cpu, io and wall counts. usage and the tree getters turn
 * counts into integer percentages against the static baselines on Report. buildTree renders
 * callers or callees as nested HTML lists whose shares are scaled relative to the parent level.
 */
package de.hybris.tools.system.tgw.report;

import com.google.common.collect.Sets;
import com.google.common.html.HtmlEscapers;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

public class Method {
    public static final int METRIC_CPU = 0;
    public static final int METRIC_IO = 1;
    public static final int METRIC_WALL = 2;

    /**
     * Sample counts: wall grows on every update, while io and cpu grow only for samples flagged
     * that way.
     */
    public String name;
    public int cpu;
    public int io;
    public int wall;

    /**
     * Orders calls by cpu plus io and then by method name; the sets below use it reversed, so
     * larger totals come first.
     */
    static Comparator<Call> WALL = Comparator.<Call>comparingInt(c -> c.cpu + c.io).thenComparing(c -> c.method.name);

    public SortedSet<Call> in = Sets.newTreeSet(WALL.reversed());
    public SortedSet<Call> out = new TreeSet<Call>(WALL.reversed());

    /**
     * Example: update(caller, true, false) raises wall and io by one and leaves cpu alone. It then
     * adds or bumps a Call to the caller in this.in and a Call to this in caller.out. A null
     * caller only counts the method's own totals.
     */
    public void update(final Method caller, final boolean ioBound, final boolean cpuBound) {
        wall++;
        if (ioBound)
            io++;
        if (cpuBound)
            cpu++;
        if (caller != null) {
            add(in, caller, ioBound, cpuBound);
            add(caller.out, this, ioBound, cpuBound);
        }
    }

    /**
     * Integer percentage of the matching Report baseline, for example cpu 7 against cpuBaseline 20
     * gives 35. A zero baseline throws ArithmeticException, and an unknown metric throws
     * IllegalArgumentException.
     */
    public int usage(final int metric) {
        switch (metric) {
        case METRIC_CPU:
            return (100 * cpu) / Report.cpuBaseline;
        case METRIC_IO:
            return (100 * io) / Report.ioBaseline;
        case METRIC_WALL:
            return (100 * wall / Report.wallBaseline);
        }
        throw new IllegalArgumentException("Invalid metric");
    }

    private void add(final Set<Call> calls, final Method other, final boolean ioBound, final boolean cpuBound) {
        // Calls are found by reference (==), not by equals, so two distinct Method objects with
        // the same name get separate Call entries.
        final Optional<Call> call = calls.stream().filter(o -> o.method == other).findFirst();

        if (call.isPresent()) {
            call.get().wall++;
            if (ioBound)
                call.get().io++;
            if (cpuBound)
                call.get().cpu++;
        } else {
            final Call newCall = new Call();
            newCall.method = other;
            newCall.wall++;
            if (ioBound)
                newCall.io++;
            if (cpuBound)
                newCall.cpu++;
            calls.add(newCall);
        }
    }

    public List<Call> getIn() {
        // Only callers with some cpu samples, highest cpu first; getOut does the same for callees.
        return in.stream().filter(c -> c.cpu > 0).sorted((a, b) -> b.cpu - a.cpu).collect(Collectors.toList());
    }

    public List<Call> getOut() {
        return out.stream().filter(c -> c.cpu > 0).sorted((a, b) -> b.cpu - a.cpu).collect(Collectors.toList());
    }

    /**
     * Each tree getter renders one level (depth 1) of callers (in) or callees (out) for one
     * metric, with shares starting from 100.
     */
    public String getInTreeCpu() {
        final StringBuilder sb = new StringBuilder();
        final int usage = (cpu * 100) / Report.cpuBaseline;

        buildTree(sb, 1, this, usage, 100, true, METRIC_CPU);

        return sb.toString();
    }

    public String getOutTreeCpu() {
        final StringBuilder sb = new StringBuilder();
        final int usage = (cpu * 100) / Report.cpuBaseline;

        buildTree(sb, 1, this, usage, 100, false, METRIC_CPU);

        return sb.toString();
    }

    public String getInTreeIo() {
        final StringBuilder sb = new StringBuilder();
        final int usage = (io * 100) / Report.ioBaseline;

        buildTree(sb, 1, this, usage, 100, true, METRIC_IO);
        return sb.toString();
    }

    public String getOutTreeIo() {
        final StringBuilder sb = new StringBuilder();
        final int usage = (io * 100) / Report.ioBaseline;

        buildTree(sb, 1, this, usage, 100, false, METRIC_IO);
        return sb.toString();
    }

    public String getInTreeWall() {
        final StringBuilder sb = new StringBuilder();
        final int usage = (wall * 100) / Report.wallBaseline;

        buildTree(sb, 1, this, usage, 100, true, METRIC_WALL);
        return sb.toString();
    }

    public String getOutTreeWall() {
        final StringBuilder sb = new StringBuilder();
        final int usage = (wall * 100) / Report.wallBaseline;

        buildTree(sb, 1, this, usage, 100, false, METRIC_WALL);
        return sb.toString();
    }

    /**
     * depth is the number of levels still to render, and 0 emits nothing. baseline is this
     * method's total for the metric. Each child's share is relativeUsageRatio times the call's
     * count divided by baseline. For example, a method with cpu 40 and a caller link with cpu 10
     * at ratio 100 shows 25%, and that caller's own links are then scaled from 25.
     */
    public static void buildTree(final StringBuilder sb, final int depth, final Method method, final int parentUsageTime,
            final int relativeUsageRatio, final boolean in, final int metric) {
        if (depth <= 0) {
            return;
        }

        Collection<Call> calls = null;
        if (in) {
            calls = method.in;
        } else {
            calls = method.out;
        }
        final int baseline = metric(method, metric);
        sb.append("<ul>");

        // The parameters are swapped in the lambda, so calls are listed in descending order of the
        // metric.
        calls.stream().sorted((b, a) -> metricCall(a, metric) - metricCall(b, metric)).forEach(call -> {
            if (baseline == 0) {
                // A zero baseline skips every entry, which leaves an empty <ul></ul> instead of
                // dividing by zero.
                return;
            }
            final int usage = (relativeUsageRatio * metricCall(call, metric)) / baseline;
            final int globalUsage = call.method.usage(metric);
            // method names such as <init> must be escaped to show up in HTML
            final String escapedName = call.method.name == null ? null : HtmlEscapers.htmlEscaper().escape(call.method.name);
            // Each entry links to an anchor named after the method and metric, for example
            // "foo_cpu", and shows the callee's global usage in parentheses.
            sb.append("<li>").append("<strong>").append(usage).append("%</strong> ").append("<a href=\"#").append(escapedName)
                    .append("_")
                    .append(metricTag(metric)).append("\">").append(escapedName).append("</a>").append("(")
                    .append(globalUsage).append("%)");
            // With the depth of 1 used by the getters, this call gets depth 0 and adds nothing.
            buildTree(sb, depth - 1, call.method, parentUsageTime, usage, in, metric);
            sb.append("</li>");

        });
        sb.append("</ul>");
    }

    /**
     * Anchor suffix for a metric; an unknown metric gives an empty suffix.
     */
    private static Object metricTag(final int metric) {
        switch (metric) {
        case METRIC_CPU:
            return "cpu";
        case METRIC_IO:
            return "io";
        case METRIC_WALL:
            return "wall";
        }
        return "";
    }

    private static int metric(final Method m, final int metric) {
        if (metric == METRIC_CPU)
            return m.cpu;
        if (metric == METRIC_IO)
            return m.io;
        if (metric == METRIC_WALL)
            return m.wall;
        throw new RuntimeException("Illegal Use of metric");
    }

    private static int metricCall(final Call c, final int metric) {
        if (metric == METRIC_CPU)
            return c.cpu;
        if (metric == METRIC_IO)
            return c.io;
        if (metric == METRIC_WALL)
            return c.wall;
        throw new RuntimeException("Illegal Use of metric");

    }

    /**
     * Hashing and equality use only the name, so same-named methods are equal in hashed
     * collections even though add compares references.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final Method other = (Method) obj;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    /**
     * CPU samples not passed on to callees, for example cpu 10 with callee links of cpu 3 and 4
     * gives 3.
     */
    public int getOwn() {
        return cpu - out.stream().mapToInt(a -> a.cpu).sum();
    }
}
