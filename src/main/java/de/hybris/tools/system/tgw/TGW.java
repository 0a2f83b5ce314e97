/*
 * Reads thread dump files with up to four worker threads and aggregates them into state counters
 * and a shared map of per-method call data. The constructor sets the ignore and API patterns from
 * the command line, and setThreadClassifier must be called before importDirectory, because
 * classify dereferences the classifier for every thread. importDirectory fans files out to
 * importFile, which counts each valid thread by state, hands it to its classifier configuration
 * and walks its stack into Method entries. createReport then snapshots the counters and passes the
 * live method map into a Report.
 */
package de.hybris.tools.system.tgw;

import de.hybris.tools.system.tgw.classifier.ThreadClassifier;
import de.hybris.tools.system.tgw.report.ClassifierConfiguration;
import de.hybris.tools.system.tgw.report.Method;
import de.hybris.tools.system.tgw.report.Report;
import de.hybris.tools.system.tgw.report.ThreadState;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.cli.CommandLine;

public class TGW {

    /**
     * Comma-separated package and class prefixes that replace the ignore list when -m is given;
     * isIgnored matches them as plain substrings of a method key.
     */
    private static final String IAMLAZY_MOOD = "de.hybris.platform.converters.impl.Abstract,de.hybris.platform.servicelayer.internal,de.hybris.platform.converters.impl.,org.apache.coyote.,org.apache.tomcat,"
            + "java.,org.springframework,com.yrnet.easy.campaign.filters.,sun,de.hybris.platform.jalo.,com.yrnet.easy.storefront.filters.,org.apache.catalina,de.hybris.platform.servicelayer.web.,"
            + "javax.servlet.http.,de.hybris.platform.converters.Converters.,de.hybris.platform.regioncache.,de.hybris.platform.servicelayer.model.ItemModelContextImpl."
            + ",de.hybris.platform.commercefacades.converter.impl.DefaultConfigurablePopulator.,org.apache.jasper,sun.";
    public static final String RESOURCES_ROOT = "/de/hybris/tools/system/tgw";
    static final String IO_WAITS_STRING = "java.net.SocketInputStream.socketRead0(Native Method),java.net.PlainSocketImpl.socketConnect(Native Method),java.net.SocketOutputStream.socketWrite0(Native Method),"
            + "java.net.PlainSocketImpl.socketAccept(Native Method),sun.nio.ch.KQueue.keventPoll(Native Method),java.net.PlainDatagramSocketImpl.receive0(Native Method),"
            + "java.net.DualStackPlainSocketImpl.accept0(Native Method),java.io.FileOutputStream.writeBytes(Native Method),sun.misc.Unsafe.park(Native Method),"
            + "java.io.FileInputStream.readBytes(Native Method),sun.nio.ch.EPoll.epollWait(Native Method),java.net.TwoStacksPlainSocketImpl.socketAccept(Native Method),"
            + "java.net.DualStackPlainDatagramSocketImpl.socketReceiveOrPeekData(Native Method)";
    /**
     * Entries are whole frame texts including "(Native Method)", so isIOBound matches raw frames
     * exactly, not the keys stripped by toMethodKey.
     */
    static Set<String> IO_WAITS = new HashSet<>(Arrays.asList(IO_WAITS_STRING.split(",")));

    /**
     * Keyed by toMethodKey output and shared by all import workers, so entries are created only
     * through getMethod.
     */
    private Map<String, Method> methods = new ConcurrentHashMap<>(3000);
    private AtomicInteger runnable = new AtomicInteger();
    private AtomicInteger blocked = new AtomicInteger();
    private AtomicInteger waiting = new AtomicInteger();
    private AtomicInteger timed_waiting = new AtomicInteger();
    private AtomicInteger io_wait = new AtomicInteger();
    private AtomicInteger other = new AtomicInteger();

    /**
     * Counts only threads that pass isValid, including those that later fail mid-walk.
     */
    private AtomicInteger total = new AtomicInteger();

    private List<String> methodsToIgnore;
    private List<String> apiPrefixes;
    private ThreadClassifier threadClassifier;

    /**
     * Any -m value selects the preset list, overriding -i.
     */
    public TGW(CommandLine line) {
        String ignore = line.getOptionValue("ignore", "");
        if (line.hasOption("m")) {
            ignore = IAMLAZY_MOOD;
        }
        // The default yields two patterns, ".*de.hybris.*" and "oracle.*", which are handed
        // unchanged to Report.
        String api = line.getOptionValue("api", ".*de.hybris.*,oracle.*");

        // Splitting on comma or space turns "a, b" into "a", "" and "b", and the default "" into a
        // single empty entry; isIgnored skips empty entries.
        methodsToIgnore = Collections.synchronizedList(Arrays.asList(ignore.split("[, ]")));
        apiPrefixes = Collections.synchronizedList(Arrays.asList(api.split("[, ]")));
    }

    /**
     * Accepts a single file or a directory and blocks until all submitted files are parsed or an
     * hour has passed.
     */
    public void importDirectory(String path, ThreadDumpSourceType srcType) throws InterruptedException {

        ExecutorService es = Executors.newFixedThreadPool(4);

        File file = new File(path);
        if (!file.exists()) {
            throw new RuntimeException("Path not found");
        }
        String dirpath;
        String[] stackFiles;
        if (file.isFile()) {
            dirpath = file.getParent();
            stackFiles = new String[] { file.getName() };
        } else if (file.isDirectory()) {
            dirpath = path;
            // Every entry that dir.list returns is submitted, subdirectories included.
            stackFiles = getStackFiles(path);
        } else {
            throw new RuntimeException("Path is not a directory");
        }

        for (int i = 0; i < stackFiles.length; i++) {
            String filePath = dirpath + File.separator + stackFiles[i];
            // The percentage reflects files submitted so far, not files finished, e.g. the third
            // of four files prints 50 %.
            System.out.printf("\rImporting %02d %% (%s)", i * 100 / stackFiles.length, stackFiles[i]);
            es.submit(() -> {
                importFile(filePath, srcType);
            });
        }

        // shutdown lets queued tasks finish; awaitTermination then waits for them so the counters
        // are complete before createReport.
        es.shutdown();
        es.awaitTermination(1, TimeUnit.HOURS);
        System.out.println();
    }

    /**
     * Any exception aborts only the rest of this file and is printed, and counts already added for
     * its earlier threads stay.
     */
    private void importFile(String filePath, ThreadDumpSourceType srcType) {
        List<Thread> threads = null;
        try {
            threads = srcType.getParser().parseFile(filePath);

            for (Thread thread : threads) {
                if (!thread.isValid()) {
                    continue;
                }
                total.incrementAndGet();
                final ClassifierConfiguration conf = classify(thread);
                boolean io = isIOBound(thread);
                // A thread counts as CPU-bound only if it is runnable and has no IO-wait frame.
                boolean cpu = !io && (thread.getState() == ThreadState.STATE_RUNNABLE);
                if (io) {
                    // Overwriting the state here makes the switch below count an IO-bound thread
                    // as io_wait instead of its parsed state.
                    thread.setState(ThreadState.STATE_IOWAIT);
                }

                switch (thread.getState()) {
                case STATE_BLOCKED:
                    blocked.incrementAndGet();
                    break;
                case STATE_IOWAIT:
                    io_wait.incrementAndGet();
                    break;
                case STATE_TIMED_WAITING:
                    timed_waiting.incrementAndGet();
                    break;
                case STATE_UNKNOWN:
                    other.incrementAndGet();
                    break;
                case STATE_RUNNABLE:
                    runnable.incrementAndGet();
                    break;
                case STATE_WAITING:
                    waiting.incrementAndGet();
                    break;
                default:
                    System.err.println("Unknown thread state");
                    break;
                }
                conf.addThread(thread);

                int size = thread.getMethods().size();
                // walk the stack from the outermost frame inwards
                Method caller = null;
                Set<String> threadMethods = new HashSet<>();
                // Walking from the last index to the first visits outer frames first, so caller
                // always holds the nearest outer frame that was kept.
                for (int ord = size - 1; ord >= 0; ord--) {
                    // Frames whose text ends in ":1)" are dropped before any key is made.
                    if (thread.getMethods().get(ord).endsWith(":1)")) {
                        continue;
                    }

                    // The non-greedy pattern removes each parenthesised part, e.g.
                    // "a.B.run(B.java:42)" becomes "a.B.run", so all lines of one method share a
                    // key.
                    String methodName = toMethodKey(thread.getMethods().get(ord));
                    if (isIgnored(methodName)) {
                        continue;
                    }
                    // A method that appears several times in one stack, e.g. through recursion, is
                    // counted once per thread, at its outermost occurrence.
                    if (threadMethods.contains(methodName)) continue;
                    threadMethods.add(methodName);
                    Method method = getMethod(methodName);
                    // Method objects are shared across workers, so all updates go through one lock
                    // on the map.
                    synchronized (methods) {
                        method.update(caller, io, cpu);
                        caller = method;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private ClassifierConfiguration classify(Thread thread) {
        return threadClassifier.classify(thread.getName());
    }

    /**
     * Substring match against every non-empty pattern, e.g. pattern "java." ignores
     * "java.lang.Object.wait".
     */
    private boolean isIgnored(String methodName) {
        if(methodsToIgnore.isEmpty()) return false;
        for (String p : methodsToIgnore) {
            if (!p.equalsIgnoreCase("") && methodName.contains(p)) return true;
        }
        return false;
    }

    private boolean isIOBound(Thread thread) {
        // True as soon as any raw frame text equals an entry of IO_WAITS.
        return thread.getMethods().stream().anyMatch(m -> IO_WAITS.contains(m));
    }

    /**
     * Returns the single Method instance for a key, creating it on first use.
     */
    private Method getMethod(String methodName) {
        Method method = methods.get(methodName);
        if (method == null) {
            Method created = new Method();
            created.name = methodName;
            // several import threads may race here; keep whichever instance was stored first
            method = methods.putIfAbsent(methodName, created);
            if (method == null) {
                method = created;
            }
        }
        return method;
    }

    private String toMethodKey(String string) {
        return string.replaceAll("\\(.+?\\)", "");
    }

    private static String[] getStackFiles(String dirPath) {
        File dir = new File(dirPath);

        String[] children = dir.list();
        if (children == null) {
            // Either dir does not exist or is not a directory
        } else {
            for (int i = 0; i < children.length; i++) {
                // Get filename of file or directory
                String filename = children[i];
            }
        }
        String[] stackFiles = dir.list();
        return stackFiles;
    }

    /**
     * Needs setThreadClassifier first, like classify.
     */
    public Map<String, Set<ClassifierConfiguration>> getClassifierConfigurations() {
    	return threadClassifier.getMappings();
    }

    public Report createReport() {
        // Passes the live methods map, so it should be called only after importDirectory has
        // returned.
        return new Report(waiting.get(), timed_waiting.get(), runnable.get(), blocked.get(), io_wait.get(), methods, total.get(), apiPrefixes, getClassifierConfigurations());
    }

    /**
     * Must be set before importDirectory and createReport.
     */
    public void setThreadClassifier(ThreadClassifier threadClassifier) {
        this.threadClassifier = threadClassifier;
    }
}
