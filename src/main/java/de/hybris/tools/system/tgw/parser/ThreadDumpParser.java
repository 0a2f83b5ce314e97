/*
 * Contract for turning a thread dump file path into parsed threads.
 */
package de.hybris.tools.system.tgw.parser;

import de.hybris.tools.system.tgw.Thread;

import java.util.List;

public interface ThreadDumpParser {
    List<Thread> parseFile(final String filePath);

}
