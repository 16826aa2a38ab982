/*
 * Checks that PortDataImpl reports a minimum wait of 0 before any wait, the minimum, maximum and
 * average of recorded waits, and that clear resets them.
 */
package com.lormelia.pie.diagnostics;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The Service Statistics wait figures.
 */
public class PortDataImplTest {

    @Test
    public void minWaitIsTheShortestRecordedWait() {
        PortDataImpl data = new PortDataImpl("test-service1");
        assertEquals(0, data.getMinWaitTime());
        data.recordWait(7);
        data.recordWait(3);
        data.recordWait(5);
        assertEquals(3, data.getMinWaitTime());
        assertEquals(7, data.getMaxWaitTime());
        // (7 + 3 + 5) / 3 = 5.
        assertEquals(5, data.getAvgWaitTime());

        data.clear();
        // After clear, the next wait of 4 becomes the minimum instead of the earlier 3.
        assertEquals(0, data.getMinWaitTime());
        data.recordWait(4);
        assertEquals(4, data.getMinWaitTime());
    }
}
