/*
 * Entry point that prints a banner, parses options, imports one thread dump file or directory and
 * renders the HTTL report template into an HTML file. It expects exactly one positional argument,
 * the path, and otherwise prints usage. Settings come from tgw.properties in the working directory
 * if present, else from the bundled copy, and they build the ThreadClassifier given to TGW before
 * import. The -f option picks the parser and falls back to JSTACK on an unknown value.
 */
package de.hybris.tools.system.tgw;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;

import de.hybris.tools.system.tgw.classifier.ThreadClassifier;
import de.hybris.tools.system.tgw.report.Report;

import httl.Engine;
import httl.Template;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;

/**
 * TGW Main Class.
 */
public final class TGWApp {

    private TGWApp() {
    }

    public static void main(String[] args) throws IOException, InterruptedException, ParseException {

        //Open banner resource
        final URL bannerUrl = TGW.class.getResource(TGW.RESOURCES_ROOT + "/banner.txt");
        //Read lines one by one
        Resources.readLines(bannerUrl, Charsets.UTF_8).forEach(System.out::println);

        CommandLineParser parser = new DefaultParser();
        Options options = new Options();
        options.addOption("m", "mood", true, "Mood: iamlazy");
        options.addOption("o", "output", true, "Report output filename");
        options.addOption("f", "format", true, "Format: JSTACK, HAC, SAP");
        options.addOption("i", "ignore", true, "Methods to ignore");
        options.addOption("a", "api", true, "API Methods");
        options.addOption("g", "flag", true, "Methods to flag");
        try {
            // parse the command line arguments
            CommandLine line = parser.parse(options, args);
            // Zero or several positional arguments show the help text instead of running.
            if (line.getArgList().size() == 1) {
                long d = System.currentTimeMillis();
                final Properties props = new Properties();
                //Only HTTL Engine properties
                props.load(TGW.class.getResourceAsStream(TGW.RESOURCES_ROOT + "/httl.properties"));

                //Load tgw.properties (either user defined or internal)
                Properties tgwProps = getTGWProperties();

                ThreadDumpSourceType srcType = ThreadDumpSourceType.JSTACK;
                if (line.hasOption("f")) {
                    try {
                        String format = line.getOptionValue("f");
                        // valueOf throws on names outside JSTACK, HAC and SAP, e.g. "txt", which
                        // the catch turns into the JSTACK default; a case-insensitive match such
                        // as "hac" works.
                        srcType = ThreadDumpSourceType.valueOf(format.toUpperCase());
                    } catch (Exception e) {
                        e.printStackTrace();
                        srcType = ThreadDumpSourceType.JSTACK;
                    }
                }
                System.out.println("Format set to: " + srcType);
                Thread.setFlag(line.getOptionValue("g"));

                TGW tgw = new TGW(line);
                // The classifier must be set before importDirectory, since every imported thread
                // is classified.
                tgw.setThreadClassifier(ThreadClassifier.get(tgwProps));

                String inputFile = line.getArgList().get(0);
                tgw.importDirectory(inputFile, srcType);

                // Chosen after import, so a generated timestamp reflects when import ended.
                String output = generateReportName(line.getOptionValue("o"));

                //Initialize HTTL
                final Engine engine = Engine.getEngine(props);
                final Template template = engine.getTemplate(TGW.RESOURCES_ROOT + "/report_template.html");

                final FileOutputStream fileOutputStream = new FileOutputStream(output);

                Report report = tgw.createReport();
                //Write the results
                template.render(report, fileOutputStream);
                fileOutputStream.flush();
                fileOutputStream.close();

                d = System.currentTimeMillis() - d;
                // Integer division, so runs under one second print "Done in 0 s.".
                System.out.println("Done in " + d / 1000 + " s.");
            } else {
                HelpFormatter formatter = new HelpFormatter();
                formatter.printHelp("tgw (options) file|dir", options);
            }
        } catch (org.apache.commons.cli.ParseException exp) {
            System.out.println("Unexpected exception:" + exp.getMessage());
        }

    }

    /**
     * "-o out" gives "out.html"; without it the name is report_ plus day, month, year and time,
     * e.g. report_05032024_141530.html.
     */
    private static String generateReportName(String outputname) {
        DateFormat df = new SimpleDateFormat("ddMMyyyy_HHmmss");

        String output = "report_" + df.format(new Date()) + ".html";
        if (outputname != null) {
            output = outputname + ".html";
        }
        return output;
    }

    /**
     * A file named tgw.properties in the working directory wins outright; the bundled file is not
     * merged with it.
     */
    private static Properties getTGWProperties() throws IOException {
        Properties tgwProps = new Properties();
        //First search for tgw.properties in local dir
        File f = new File("tgw.properties");
        if (f.isFile()) {
            try (FileInputStream fis = new FileInputStream(f)) {
                tgwProps.load(fis);
                System.out.println("Loading properties from disk");
            }
        } else {//read from resources tgw.properties
            tgwProps.load(TGW.class.getResourceAsStream(TGW.RESOURCES_ROOT + "/tgw.properties"));
        }
        return tgwProps;
    }
}
