/*
 * Keeps one lazily built manager that logs each reported wrong hardware-decoded frame as a
 * warning.
 */
package com.yy.videoplayer.decoder;

import com.yy.videoplayer.utils.YMFLog;

import java.util.Arrays;

/**
 * The library's manager; the decoder monitor reports wrongly decoded frames to it.
 */
public class YYVideoLibMgr {
    private static final byte[] SYNC_FLAG = new byte[1];

    /**
     * Volatile so the double-checked lock in instance() never hands out a partly built object.
     */
    private static volatile YYVideoLibMgr mInstance = null;

    public static YYVideoLibMgr instance() {
        if (null == mInstance) {
            synchronized (SYNC_FLAG) {
                if (null == mInstance) {
                    mInstance = new YYVideoLibMgr();
                }
            }
        }
        return mInstance;
    }

    /**
     * data must not be null, since its length is read; a null spsPps logs as "null".
     */
    public void onHardwareDecodeWrongFrameNotify(long streamId, String name, byte[] spsPps, byte[] data) {
        YMFLog.warn(this, "[Decoder ]", "onHardwareDecodeWrongFrameNotify streamId:" + streamId + " name:" + name
                + " spsPps:" + Arrays.toString(spsPps) + " frame length:" + data.length);
    }
}
