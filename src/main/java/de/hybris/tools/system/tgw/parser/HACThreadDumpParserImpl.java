/*
 * Reads a HotSpot-style thread dump file into Thread objects. parseFile skips to the "Full thread
 * dump" header, then treats each line containing "tid=" as a thread header and hands the shared
 * reader to parseThread, which consumes the state line and the stack frames after it. Threads come
 * back in file order, and a file without the header yields an empty list.
 */
package de.hybris.tools.system.tgw.parser;

import de.hybris.tools.system.tgw.Thread;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class HACThreadDumpParserImpl implements ThreadDumpParser {

    @Override
    public List<Thread> parseFile(final String filePath) {
        String line = null;
        try (BufferedReader in = new BufferedReader(new FileReader(filePath))) {

            while ((line = in.readLine()) != null) {
                if (line.contains("Full thread dump")) {
                    break;
                }
            }
            final List<Thread> threads = new ArrayList<>();
            while ((line = in.readLine()) != null) {
                if (line.contains("tid=")) {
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

        // The name is the text between the first two double quotes; a header with no quote has no
        // tokens[1] and throws ArrayIndexOutOfBoundsException.
        String[] tokens = line.split("[\"]");
        final String threadName = tokens[1];
        if (threadName == null || threadName.equals("")) {
            return null;
        }
        thread.setName(threadName);
        line = in.readLine();
        if (line == null) {
            return thread;
        }
        // Splitting on colons and parentheses turns "java.lang.Thread.State: TIMED_WAITING
        // (sleeping)" into [java.lang.Thread.State, TIMED_WAITING, sleeping], so tokens[1] is the
        // state.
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

        // Lock lines such as "- locked" keep the loop going, but only "at " lines add a method,
        // with four leading characters (tab, "at", space) cut off; the first other line ends the
        // stack and is consumed.
        while ((line = in.readLine()) != null) {
            if (line.contains("at ") || line.contains("- ")) {
                if (line.contains("at ")) {
                    final String method = line.substring("\tat ".length(), line.length());
                    thread.addMethod(method);
                }
            } else {
                break;
            }
        }

        return thread;
    }


}
