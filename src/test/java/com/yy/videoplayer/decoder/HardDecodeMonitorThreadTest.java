/*
 * Checks, under Robolectric, what the monitor singleton logs. A dumped IDR frame must reach
 * YYVideoLibMgr as a warning carrying the stream id, name, spsPps bytes and frame length. A stop
 * must be logged as blocked only while its stream id is registered. Because the monitor works on
 * its own thread, each assertion polls ShadowLog rather than reading it at once.
 */
package com.yy.videoplayer.decoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HardDecodeMonitorThreadTest {
    // The monitor logs on its own thread: poll for up to 5 s until the text has been logged count times.
    private static boolean waitForLog(String text, int count) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            if (countLogs(text) >= count) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    private static int countLogs(String text) {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void dumpedIdrFrameIsReportedToLibMgr() throws InterruptedException {
        HardDecodeMonitorThread.instance().dumpDecodeIDRFrameData(201L, "dec201", new byte[] {0, 0, 0, 1, 103}, new byte[16]);

        // The text follows the format built in onHardwareDecodeWrongFrameNotify: Arrays.toString
        // gives the bracketed byte list, and 16 is data.length.
        String expected = "streamId:201 name:dec201 spsPps:[0, 0, 0, 1, 103] frame length:16";
        assertTrue(waitForLog(expected, 1));
        // Each line tagged with YYVideoLibMgr's simple class name must be at warn level, as
        // YMFLog.warn writes it.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YYVideoLibMgr")) {
            assertEquals(Log.WARN, item.type);
        }
    }

    @Test
    public void registeredDecoderIsStoppedUntilUnregistered() throws InterruptedException {
        HardDecodeMonitorThread monitor = HardDecodeMonitorThread.instance();
        HashMap<String, Object> decoderInfo = new HashMap<>();
        decoderInfo.put("streamId", 301L);
        decoderInfo.put("name", "dec301");
        monitor.registerMediaCodecMonitorClient(decoderInfo);

        monitor.stopMediaCodec(301L);
        assertTrue(waitForLog("MediaCodec stop block!", 1));

        monitor.unRegisterMediaCodecMonitorClient(301L);
        monitor.stopMediaCodec(301L);
        // Messages are handled in order, so once 302's stop is handled, 301's second stop has been too.
        monitor.stopMediaCodec(302L);
        assertTrue(waitForLog("handleStopMediaCodec streamId:302", 1));
        // Exactly one block line means the stop sent after unregistering added none.
        assertEquals(1, countLogs("MediaCodec stop block!"));
    }
}
