/*
 * Turns per-method samples into CPU, IO and wall-clock hotspot rankings and groups them by API
 * patterns. Each hotspot getter first sets a static baseline to the largest raw value for its
 * metric. It then scales every method to a percentage of that baseline, sorts the results in
 * descending order and caches the list. getGroups runs the three getters first so that the
 * baselines exist. It then re-streams the percentages, keeps a top slice of mid-range entries, and
 * averages them per matching prefix pattern.
 */
package de.hybris.tools.system.tgw.report;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Report
{
    private int threads;
    private int waiting;
    private int timedWaiting;
    private int runnable;
    private int blocked;
    private int ioWait;
    private Map<String, Method> methods;
    private List<Usage> cpuHotspot;
    private List<Usage> ioHotspot;
    private List<Usage> wallHotspot;
    /**
     * Sorts in descending order by value, so the heaviest method comes first.
     */
    private Comparator<Usage> USAGE = (u1, u2) -> u2.getValue() - u1.getValue();
    /**
     * These baselines are static, so every Report shares them and the most recent computation
     * wins; each stays 1 until its hotspot getter runs.
     */
    public static int wallBaseline = 1;
    public static int ioBaseline = 1;
    public static int cpuBaseline = 1;
    private List<String> apiPrefixes;
    private Map<String, Set<ClassifierConfiguration>> configurations;

    public Report(final int waiting, final int timedWaiting, final int runnable, final int blocked, final int ioWait, final Map<String, Method> methods, final int total,
                  final List<String> apiPrefixes, final Map<String, Set<ClassifierConfiguration>> configurations)
    {
        this.waiting = waiting;
        this.timedWaiting = timedWaiting;
        this.runnable = runnable;
        this.blocked = blocked;
        this.ioWait = ioWait;
        this.methods = methods;
        this.threads = total;
        this.apiPrefixes = apiPrefixes;
        this.configurations = configurations;
    }

    public int getThreads()
    {
        return threads;
    }

    public int getWaiting()
    {
        return waiting;
    }

    public int getTimedWaiting()
    {
        return timedWaiting;
    }

    public int getRunnable()
    {
        return runnable;
    }

    public int getBlocked()
    {
        return blocked;
    }

    public int getIoWait()
    {
        return ioWait;
    }

    public Map<String, Method> getMethods()
    {
        return methods;
    }

    public Map<String, Set<ClassifierConfiguration>> getConfigurations()
    {
        return configurations;
    }

    public List<Usage> getCpuHotspot()
    {
        if (cpuHotspot == null)
        {
            // Gives the largest cpu value, or 1 for an empty map or an all-zero maximum, so the
            // division below never divides by zero.
            cpuBaseline = Math.max(1, methods.values().stream().map(m -> m.cpu).max((n1, n2) -> n1 - n2).orElse(1));

            cpuHotspot = cpuUsageStream().collect(Collectors.toList());
        }
        return cpuHotspot;
    }

    private Stream<Usage> cpuUsageStream()
    {
        // Integer percentage of the baseline, so the top method scores 100; with cpu values 40 and
        // 10 the baseline is 40 and they score 100 and 25. This depends on cpuBaseline having been
        // set by getCpuHotspot.
        return methods.values().parallelStream()
            .map(m -> new Usage(100 * m.cpu / cpuBaseline, m))
            .sorted(USAGE);
    }

    public List<Usage> getIoHotspot()
    {
        if (ioHotspot == null)
        {
            // Same rule as the CPU baseline, applied to io.
            ioBaseline = Math.max(1, methods.values().stream().map(m -> m.io).max((n1, n2) -> n1 - n2).orElse(1));

            ioHotspot = ioUsageStream()
                .collect(Collectors.toList());
        }
        return ioHotspot;
    }

    private Stream<Usage> ioUsageStream()
    {
        return methods.values().parallelStream()
            .map(m -> new Usage(100 * m.io / ioBaseline, m))
            .sorted(USAGE);
    }

    public List<Usage> getWallHotspot()
    {
        if (wallHotspot == null)
        {
            // Same rule as the CPU baseline, applied to wall.
            wallBaseline = Math.max(1, methods.values().stream().map(v -> v.wall).max((n1, n2) -> n1 - n2).orElse(1));

            wallHotspot = wallUsageStream().collect(Collectors.toList());
        }
        return wallHotspot;
    }

    private Stream<Usage> wallUsageStream()
    {
        return methods.values().parallelStream()
            .map(v -> new Usage(100 * v.wall / wallBaseline, v))
            .sorted(USAGE);
    }

    public int getWallBaseline()
    {
        return wallBaseline;
    }

    public int getIoBaseline()
    {
        return ioBaseline;
    }

    public int getCpuBaseline()
    {
        return cpuBaseline;
    }

    public Collection<ApiGroup> getGroups()
    {
        // These calls set the three static baselines, which the usage streams below divide by.
        getWallHotspot();
        getCpuHotspot();
        getIoHotspot();

        final Map<String, ApiGroup> groups = new HashMap<>();
        // Keeps values strictly between 2 and 50, so the top method at 100 is excluded. Because
        // the stream is sorted, limit keeps the highest 20 of the remaining values.
        cpuUsageStream()
            .filter(u -> u.getValue() < 50 && u.getValue() > 2)
            .limit(20)
            .collect(Collectors.groupingBy(this::usageToGroup, Collectors.averagingInt(Usage::getValue)))
            .forEach((k, v) ->
            {
                ApiGroup api = groups.get(k);
                if (api == null)
                {
                    api = new ApiGroup(k);
                    groups.put(k, api);
                }
                // Averages are rounded; values 30 and 25 in one group average 27.5, which is
                // stored as 28.
                api.setCpu((int) Math.round(v));
            });
        // IO and wall keep only their top 10, and they update the same ApiGroup objects keyed by
        // pattern.
        ioUsageStream()
            .filter(u -> u.getValue() < 50 && u.getValue() > 2)
            .limit(10)
            .collect(Collectors.groupingBy(this::usageToGroup, Collectors.averagingInt(Usage::getValue)))
            .forEach((k, v) ->
            {
                ApiGroup api = groups.get(k);
                if (api == null)
                {
                    api = new ApiGroup(k);
                    groups.put(k, api);
                }
                api.setIo((int) Math.round(v));
            });
        wallUsageStream()
            .filter(u -> u.getValue() < 50 && u.getValue() > 2)
            .limit(10)
            .collect(Collectors.groupingBy(this::usageToGroup, Collectors.averagingInt(Usage::getValue)))
            .forEach((k, v) ->
            {
                ApiGroup api = groups.get(k);
                if (api == null)
                {
                    api = new ApiGroup(k);
                    groups.put(k, api);
                }
                api.setWall((int) Math.round(v));
            });

        return groups.values();
    }

    public String usageToGroup(final Usage usage)
    {
        // The first pattern that matches the whole method name wins, so the order of apiPrefixes
        // decides overlaps; the pattern string itself is the group key, and anything unmatched
        // goes to "Other".
        for (final String p : apiPrefixes)
        {
            if (Pattern.matches(p, usage.getMethod().name))
            {
                return p;
            }
        }
        return "Other";
    }


}
