/*
 * Builds a small call graph by hand, Thread.run to OrderService.save and to CartService.load, both
 * calling Codec.encode. It checks that two callers with equal counts stay separate entries and
 * that each gets its share in encode's CPU caller tree.
 */
package de.hybris.tools.system.tgw.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MethodTest {

    private static Method method(final String name) {
        final Method method = new Method();
        method.name = name;
        return method;
    }

    @Test
    public void keepsDistinctCallersAndCalleesWithEqualCounts() {
        final Method run = method("Thread.run");
        final Method save = method("OrderService.save");
        final Method load = method("CartService.load");
        final Method encode = method("Codec.encode");
        save.update(run, false, true);
        encode.update(save, false, true);
        load.update(run, false, true);
        encode.update(load, false, true);

        // Each update also records the receiver on the argument's side, so run now holds two
        // callees.
        assertEquals(2, run.getOut().size());
        // The baseline is static and must be set before the tree is built. With 2, each caller's
        // single CPU call shows as 50%.
        Report.cpuBaseline = 2;
        final String callers = encode.getInTreeCpu();
        assertTrue(callers.contains("<strong>50%</strong> <a href=\"#OrderService.save_cpu\">"));
        assertTrue(callers.contains("<strong>50%</strong> <a href=\"#CartService.load_cpu\">"));
    }
}
