/*
 * Reads SAP JVM thread dumps into Thread objects. parseFile skips to the line starting "Full
 * thread dump SAP Java Server", then treats every line containing "prio=" as a thread header.
 * parseThread takes the quoted name, reads the state from the third line after the header, and
 * collects frames until a line holds neither "at " nor "- ". Unlike the HotSpot readers, frame
 * text is rebuilt by a regex, and a frame the regex cannot match aborts the whole parse.
 */
package de.hybris.tools.system.tgw.parser;

import de.hybris.tools.system.tgw.Thread;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses thread dumps written by the SAP JVM.
 */
public class SAPThreadDumpParserImpl implements ThreadDumpParser {

    /**
     * Matches a frame with a parenthesised part after the method and a later parenthesised
     * location naming a .java file, Native, Unknown or <generated>. For "\tat a.B.c(int)V
     * (B.java:5)", group 1 is "a.B.c" and group 2 is "(B.java:5)", so the stored method is
     * "a.B.c(B.java:5)".
     */
    static Pattern EXTRACT_METHODS = Pattern.compile(".*at\\s(.*)\\(.*\\).+(\\(.*(\\.java|Native|Unknown|\\<generated\\>).*\\))");

    @Override
    public List<Thread> parseFile(final String filePath) {
        String line = null;
        try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {

            boolean done = false;
            do {
                line = in.readLine();
                // The do-while stops at end of file too, so a missing header leaves the reader
                // exhausted and the result empty.
                done = line == null || line.startsWith("Full thread dump SAP Java Server");
            } while (!done);

            final List<Thread> threads = new ArrayList<>();
            while ((line = in.readLine()) != null) {
                if (line.contains("prio=")) {
                    final Thread t = parseThread(in, line);
                    if (t != null) {
                        threads.add(t);
                    }
                }
            }
            return threads;

        } catch (final IOException e) {
            throw new RuntimeException(e);
        }

    }

    private Thread parseThread(final BufferedReader in, String line) throws IOException {
        final Thread thread = new Thread();

        String[] tokens = line.split("[\"]");
        final String threadName = tokens[1];
        if (threadName == null || threadName.equals("")) {
            return null;
        }
        thread.setName(threadName);

        // the state is read from the third line after the thread header
        line = in.readLine();
        // The two lines in between are discarded unread; if the file ends inside them, line is
        // null and the thread is returned without a state.
        line = in.readLine();
        line = in.readLine();
        if (line == null) {
            return thread;
        }

        // tokens[1] is the text after the first colon or parenthesis, which must be an exact
        // Thread.State name to be recorded.
        tokens = line.trim().split("\\s*(:|\\(|\\))\\s*");
        if (tokens.length <= 1) {
            return thread;
        }

        String threadState = tokens[1];
        if (threadState == null || threadState.equals("")) {
            return thread;
        }
        try {
            threadState = java.lang.Thread.State.valueOf(threadState).toString();
        } catch (final Exception ignored) {
            // invalid state
            return thread;
        }
        thread.setState(threadState);

        while ((line = in.readLine()) != null) {
            if (line.contains("at ") || line.contains("- ")) {
                if (line.contains("at ")) {
                    String method = line.substring("\tat ".length(), line.length());
                    final Matcher matcher = EXTRACT_METHODS.matcher(line);
                    if (matcher.matches()) {
                        // The first parenthesised part is dropped and the source location is
                        // appended directly to the method name.
                        method = matcher.group(1) + matcher.group(2);
                        thread.addMethod(method);
                    } else {
                        // IllegalStateException is not an IOException, so it escapes parseFile and
                        // no threads are returned for the file.
                        throw new IllegalStateException("Can't parse method line :" + line);
                    }
                }
            } else {
                break;
            }
        }

        return thread;
    }

    /**
     * Parses one fixed dump file and prints the thread count, then each thread's name with its
     * number of stack frames.
     */
    public static void main(final String[] args) {
        final List<Thread> threads = new SAPThreadDumpParserImpl().parseFile(
                "/Users/jdoe/sapdevelop/tgw/threaddumps-sapjvm/TD_PERF_TEST_APP2_GUEST_20170911_1_20170911112428.txt");
        System.out.println("Threads: " + threads.size());
        for (final Thread thread : threads) {
            System.out.println(thread.getName() + " : " + thread.getMethods().size());
        }
    }

}
