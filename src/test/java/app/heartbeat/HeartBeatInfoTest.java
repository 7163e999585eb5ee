package app.heartbeat;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The heart-beat result codes and the executor's thread name. */
public class HeartBeatInfoTest {
    @Test
    public void resultsCarryTheirCodes() {
        assertEquals(0, HeartBeatInfo.HeartBeatResult.NONE.getValue());
        assertEquals(3, HeartBeatInfo.HeartBeatResult.COMBINED.getValue());
    }

    @Test
    public void threadFactoryNamesItsThreads() {
        Thread thread = HeartBeatThreadFactory.getInstance().newThread(() -> { });
        assertEquals("heartbeat-information-executor", thread.getName());
    }
}
