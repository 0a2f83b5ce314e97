/*
 * Maps each accepted -f value to a single shared parser instance, so every file imported in one
 * run with that format uses the same parser object.
 */
package de.hybris.tools.system.tgw;

import de.hybris.tools.system.tgw.parser.HACThreadDumpParserImpl;
import de.hybris.tools.system.tgw.parser.JStackThreadDumpParserImpl;
import de.hybris.tools.system.tgw.parser.SAPThreadDumpParserImpl;
import de.hybris.tools.system.tgw.parser.ThreadDumpParser;

public enum ThreadDumpSourceType {
    JSTACK(new JStackThreadDumpParserImpl()), HAC(new HACThreadDumpParserImpl()), SAP(new SAPThreadDumpParserImpl());
    private ThreadDumpParser parser;

    ThreadDumpSourceType(ThreadDumpParser parser) {
        this.parser = parser;
    }

    public ThreadDumpParser getParser() {
        return parser;
    }
}
