/*
 * Runs the application's main entry end to end on bundled dump resources and checks both the HTML
 * report it writes and what it prints to the redirected standard streams. The plain jstack dump is
 * analysed once per class, and its report and console output are cached in static fields that
 * several tests share. Other tests call report with their own options. Before each test, capture
 * swaps System.out and System.err for byte buffers, and after it restore puts the originals back.
 * The small helpers cut single table rows out of the HTML so that the assertions compare exact
 * cells.
 */
package de.hybris.tools.system.tgw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs TGWApp as its users do (one JVM per test class, see the surefire settings) and reads the report it writes.
 */
public class TGWAppTest {

    /**
     * Filled once by analyseJstackDump and only read afterwards, so tests that use them never run
     * the analysis again.
     */
    private static String jstackReport;
    private static String jstackOut;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The original streams are saved when the instance is built, before capture replaces them, so
     * that restore can always return to the console streams.
     */
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private ByteArrayOutputStream out;
    private ByteArrayOutputStream err;

    /**
     * JUnit applies rules only to test instances, not in a static setup. This method therefore
     * builds a throwaway instance and creates and deletes its temporary folder by hand. The
     * finally block restores the streams even if the application throws.
     */
    @BeforeClass
    public static void analyseJstackDump() throws Exception {
        TGWAppTest test = new TGWAppTest();
        test.tmp.create();
        test.capture();
        try {
            jstackReport = test.report("dumps/jstack.txt");
            jstackOut = test.out.toString();
        } finally {
            test.restore();
            test.tmp.delete();
        }
    }

    @Before
    public void capture() {
        out = new ByteArrayOutputStream();
        err = new ByteArrayOutputStream();
        // Autoflush keeps everything printed before an exception in the buffer, where the
        // assertions can read it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @After
    public void restore() {
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private static String path(final String resource) throws Exception {
        // Going from resource URL to URI to File yields a plain filesystem path to pass as a
        // command-line argument, so the resources must lie on disk rather than inside an archive.
        return new File(TGWAppTest.class.getResource("/" + resource).toURI()).getPath();
    }

    /** Runs TGWApp on a test resource with the given options and returns the report it wrote. */
    private String report(final String resource, final String... options) throws Exception {
        // The application adds ".html" to the name given with -o, which is why the file read back
        // below is output plus that suffix.
        final String output = new File(tmp.getRoot(), "out").getPath();
        // Options come first, then -o with the output path, and the input path comes last. For
        // example, options "-f","hac" give five arguments: -f hac -o <tmp>/out <resource path>.
        final String[] args = new String[options.length + 3];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "-o";
        args[options.length + 1] = output;
        args[options.length + 2] = path(resource);
        TGWApp.main(args);
        return new String(Files.readAllBytes(new File(output + ".html").toPath()), StandardCharsets.UTF_8);
    }

    /** The report's row of thread counts: total, runnable, waiting, timed waiting, blocked, IO wait. */
    private static String states(final String html) {
        // 16 is the length of the opening tag <tr id="states">, so the result holds only the cells
        // between that tag and the next </tr>.
        return html.substring(html.indexOf("<tr id=\"states\">") + 16, html.indexOf("</tr>", html.indexOf("<tr id=\"states\">")));
    }

    /**
     * For example, cells(2, 1, 1, 0, 0, 0) yields
     * "<td>2</td><td>1</td><td>1</td><td>0</td><td>0</td><td>0</td>", the form states returns.
     */
    private static String cells(final int... counts) {
        final StringBuilder sb = new StringBuilder();
        for (final int count : counts) {
            sb.append("<td>").append(count).append("</td>");
        }
        return sb.toString();
    }

    /** The hotspot row whose anchor is the given id. */
    private static String row(final String html, final String id) {
        // The slice ends before the row's closing tag, so a contains check only sees links inside
        // that one hotspot row.
        final int start = html.indexOf("<tr id=\"" + id + "\">");
        assertTrue("no row " + id, start >= 0);
        return html.substring(start, html.indexOf("</tr>", start));
    }

    @Test
    public void analysesJstackDumpIntoReport() {
        assertTrue(jstackOut.contains("TGW - thread dump analyser"));
        assertTrue(jstackOut.contains("Format set to: JSTACK"));
        assertTrue(jstackOut.matches("(?s).*Done in \\d+ s\\..*"));
        // 7 threads in total: 3 runnable and 1 each waiting, timed waiting, blocked and in IO
        // wait.
        assertEquals(cells(7, 3, 1, 1, 1, 1), states(jstackReport));
        assertTrue(jstackReport.contains("<td>Web</td><td>HTTP request</td><td>4</td>"));
        assertTrue(jstackReport.contains("<span class=\"badge badge-error\">Blocked: 1</span>"));
        assertTrue(jstackReport.contains("<td>unknown</td><td>Unknown</td><td>1</td>"));
        assertTrue(jstackReport.contains("MyCustomWorker<br>"));
        assertTrue(jstackReport.contains("<tr><td>.*de.hybris.*</td><td>33</td>"));
        assertTrue(row(jstackReport, "de.hybris.shop.OrderService.save_cpu").contains("<a href=\"#de.hybris.shop.Codec.encode_cpu\">"));
        assertTrue(row(jstackReport, "java.lang.Thread.run_io").contains("<a href=\"#oracle.jdbc.driver.T4CMAREngine.unmarshalUB1_io\">"));
        // The angle brackets of <init> are HTML-escaped in the row id, so the lookup must use the
        // escaped form.
        assertTrue(row(jstackReport, "com.acme.Worker.&lt;init&gt;_wall").contains("<a href=\"#java.lang.Thread.run_wall\">"));
    }

    @Test
    public void countsThreadsOfVisualVmForm() {
        assertTrue(jstackReport.contains("hybrisHTTP4<br>"));
        assertTrue(row(jstackReport, "de.hybris.shop.CartService.load_cpu").contains("<a href=\"#java.lang.Thread.run_cpu\">"));
    }

    @Test
    public void splitsIoWaitFromCpuAndSkipsFramesAtLineOne() {
        assertTrue(jstackReport.contains("<span class=\"badge badge-warning\">IO Wait: 1</span>"));
        assertTrue(jstackReport.contains("<tr id=\"java.net.SocketInputStream.read_io\">"));
        // The socket read must appear only in the IO table and never in the CPU table.
        assertFalse(jstackReport.contains("<tr id=\"java.net.SocketInputStream.read_cpu\">"));
        assertTrue(jstackReport.contains("<tr id=\"java.lang.Thread.sleep_wall\">"));
        // Poller.poll must appear nowhere in the report.
        assertFalse(jstackReport.contains("Poller.poll"));
    }

    @Test
    public void sumsEveryFileOfFolder() throws Exception {
        // The folder sums its files: jstack.txt's 7,3,1,1,1,1 plus hac.txt's 2,1,1,0,0,0 gives
        // 9,4,2,1,1,1.
        assertEquals(cells(9, 4, 2, 1, 1, 1), states(report("dumps")));
    }

    @Test
    public void readsHacFormatCaseInsensitive() throws Exception {
        // The lowercase option must still select the HAC format, as the echoed uppercase name
        // shows.
        final String html = report("dumps/hac.txt", "-f", "hac");
        assertTrue(out.toString().contains("Format set to: HAC"));
        assertEquals(cells(2, 1, 1, 0, 0, 0), states(html));
        assertTrue(html.contains("<tr id=\"de.hybris.platform.jalo.Item.getProperty_cpu\">"));
    }

    @Test
    public void readsSapFormatAndSkipsUnreadableFile() throws Exception {
        // One file in the folder has a frame line that can't be parsed. The error is printed, and
        // the other file's threads are still counted.
        final String html = report("sap", "-f", "SAP");
        assertTrue(err.toString().contains("Can't parse method line :\tat broken frame"));
        assertEquals(cells(2, 1, 0, 0, 0, 1), states(html));
        assertTrue(html.contains("<tr id=\"de.hybris.platform.jdbcwrapper.StatementImpl.executeQuery_io\">"));
    }

    @Test
    public void unknownFormatFallsBackToJstack() throws Exception {
        final String html = report("dumps/hac.txt", "-f", "foo");
        // "No enum constant" is the message Enum.valueOf throws for an unknown name. The run then
        // goes on with JSTACK and still reads the HAC dump's two threads.
        assertTrue(err.toString().contains("No enum constant"));
        assertTrue(out.toString().contains("Format set to: JSTACK"));
        assertEquals(cells(2, 1, 1, 0, 0, 0), states(html));
    }

    @Test
    public void namesReportAfterDateWithoutOutputOption() throws Exception {
        TGWApp.main(new String[] { path("dumps/hac.txt") });
        // Without -o the report lands in the working directory, named after the date and time. A
        // leftover report from an earlier run would make the count differ from 1.
        final File[] reports = new File(".").listFiles((dir, name) -> name.matches("report_\\d{8}_\\d{6}\\.html"));
        assertEquals(1, reports.length);
        assertTrue(reports[0].delete());
    }

    @Test
    public void ignoresListedAndLazyMoodMethods() throws Exception {
        // Comma-separated -i names are matched as parts of method names and dropped from the
        // report. The -m iamlazy run must drop java.lang.Thread.run but keep application frames.
        final String ignored = report("dumps/jstack.txt", "-i", "Codec,OrderService");
        assertFalse(ignored.contains("Codec.encode"));
        assertFalse(ignored.contains("OrderService.save"));
        assertTrue(ignored.contains("CartService.load"));
        final String lazy = report("dumps/jstack.txt", "-m", "iamlazy");
        assertFalse(lazy.contains("java.lang.Thread.run"));
        assertTrue(lazy.contains("de.hybris.shop.Codec.encode"));
    }

    @Test
    public void groupsApiByGivenRegex() throws Exception {
        // The given regex replaces the built-in de.hybris group, and calls outside it fall into
        // Other.
        final String html = report("dumps/jstack.txt", "-a", "com.acme.*");
        assertTrue(html.contains("<tr><td>com.acme.*</td><td>33</td>"));
        assertTrue(html.contains("<tr><td>Other</td>"));
        assertFalse(html.contains(".*de.hybris.*"));
    }

    @Test
    public void analysesOnlyThreadsWithFlaggedFrame() throws Exception {
        // A flag name that matches no frame is harmless. Only the single thread with a CartService
        // frame is counted, and it is runnable.
        final String html = report("dumps/jstack.txt", "-g", "NoSuchMethod,CartService");
        assertEquals(cells(1, 1, 0, 0, 0, 0), states(html));
        assertFalse(html.contains("OrderService"));
    }

    @Test
    public void writesReportWhenNoThreadIsAnalysed() throws Exception {
        // Even when the flag filter drops every thread, a complete page with an all-zero state row
        // must be written.
        final String html = report("dumps/jstack.txt", "-g", "NoSuchMethod");
        assertEquals(cells(0, 0, 0, 0, 0, 0), states(html));
        assertTrue(html.contains("</html>"));
    }

    @Test
    public void workingDirPropertiesReplaceBuiltInClasses() throws Exception {
        final File props = new File("tgw.properties");
        // The refs class defines a name, group, regex and info, while broken has only a name. The
        // output shows broken rejected as invalid and refs used in place of all built-in classes.
        Files.write(props.toPath(), ("thread.threadclasses=refs,broken\nthread.refs.name=References\nthread.refs.group=Mine\n"
                + "thread.refs.regex=Reference.*\nthread.refs.info=custom\nthread.broken.name=Broken\n").getBytes(StandardCharsets.UTF_8));
        try {
            final String html = report("dumps/hac.txt");
            assertTrue(out.toString().contains("Loading properties from disk"));
            assertTrue(err.toString().contains("Invalid broken in tgw.properties"));
            assertTrue(html.contains("<td>Mine</td><td>References</td><td>1</td><td>custom</td>"));
            assertFalse(html.contains("HTTP request"));
        } finally {
            // Deleting the file in finally keeps later tests in this JVM on the built-in classes.
            props.delete();
        }
    }

    @Test
    public void printsUsageUnlessOneFileIsGiven() throws Exception {
        TGWApp.main(new String[0]);
        TGWApp.main(new String[] { "a.txt", "b.txt" });
        // Splitting with limit -1 gives one more piece than there are matches, so 2 means usage
        // was printed once for no arguments and once for two.
        assertEquals(2, out.toString().split("usage: tgw \\(options\\) file\\|dir", -1).length - 1);
        assertTrue(out.toString().contains("-g,--flag <arg>"));
    }

    @Test
    public void failsOnMissingPath() {
        // A path that doesn't exist ends the run with a RuntimeException rather than a usage
        // message.
        final RuntimeException e = assertThrows(RuntimeException.class, () -> TGWApp.main(new String[] { "nosuchfile" }));
        assertEquals("Path not found", e.getMessage());
    }
}
