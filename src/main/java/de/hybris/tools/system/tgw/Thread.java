package de.hybris.tools.system.tgw;

import de.hybris.tools.system.tgw.report.ThreadState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * One thread of a thread dump: its name, its state and its frames, innermost first.
 */
public class Thread {

    /**
     * Shared by every Thread instance, so setFlag affects all threads read afterwards; empty means
     * no filter.
     */
    private static List<String> flags = Collections.emptyList();

    private String name;
    private ThreadState state = ThreadState.STATE_UNKNOWN;
    private final List<String> methods = new ArrayList<>();

    /**
     * Sets the methods to flag (option -g): only threads with a frame containing one of them are valid.
     */
    public static void setFlag(final String flag) {
        // Null clears the filter; splitting on commas or spaces leaves empty pieces, which are
        // dropped, so "a, b" gives [a, b].
        flags = flag == null ? Collections.emptyList()
                : Arrays.stream(flag.split("[, ]")).filter(f -> !f.isEmpty()).collect(Collectors.toList());
    }

    public boolean isValid() {
        // A flag matches as a substring of any frame, so one match is enough to keep the thread.
        return flags.isEmpty() || methods.stream().anyMatch(m -> flags.stream().anyMatch(m::contains));
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public ThreadState getState() {
        return state;
    }

    public void setState(final ThreadState state) {
        this.state = state;
    }

    public void setState(final String state) {
        this.state = ThreadState.getState(state);
    }

    public List<String> getMethods() {
        return methods;
    }

    public void addMethod(final String method) {
        methods.add(method);
    }
}
