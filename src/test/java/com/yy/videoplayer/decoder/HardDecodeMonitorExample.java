package com.yy.videoplayer.decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;

/**
 * The library's start: runs the monitor's jobs under Robolectric, the host standing in for an
 * Android device, and prints the library's log lines. Run it with
 * mvn -B test -Dtest=HardDecodeMonitorExample
 */
@RunWith(RobolectricTestRunner.class)
public class HardDecodeMonitorExample {
    private static HashMap<String, Object> decoder(long streamId, String name) {
        HashMap<String, Object> decoderInfo = new HashMap<>();
        decoderInfo.put("streamId", streamId);
        decoderInfo.put("name", name);
        return decoderInfo;
    }

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        HardDecodeMonitorThread monitor = HardDecodeMonitorThread.instance();
        monitor.registerMediaCodecMonitorClient(decoder(1L, "video-decoder-1"));
        monitor.registerMediaCodecMonitorClient(decoder(2L, "video-decoder-2"));

        monitor.stopMediaCodec(1L);
        monitor.dumpDecodeIDRFrameData(2L, "video-decoder-2", new byte[] {0, 0, 0, 1, 103, 66, 0, 30}, new byte[1024]);

        monitor.unRegisterMediaCodecMonitorClient(1L);
        monitor.stopMediaCodec(1L);

        // The monitor handles the calls on its own thread; give it time before the run ends.
        Thread.sleep(500);
    }
}
