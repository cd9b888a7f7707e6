/*
 * Runs a dedicated looper thread that takes decoder monitoring requests from any caller thread as
 * handler messages and processes them one at a time on that thread. Public methods pack their
 * arguments into messages, and the nested handler sends each one by type to a private handle
 * method, so the stream map is touched only on the looper thread. Construction, normally once
 * through the lazy singleton accessor, starts the thread and blocks until its handler exists or
 * 500 ms pass. Frame dumps are forwarded to the library manager, and a quit message ends the loop.
 */
package com.yy.videoplayer.decoder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.yy.videoplayer.utils.YMFLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class HardDecodeMonitorThread implements Runnable {
    private static final String TAG = "[HardDecodeMonitorThread]";
    private static final byte[] SYNC_FLAG = new byte[1];

    /**
     * Volatile so that the unsynchronized first check in instance() sees a fully constructed
     * object once the reference is non-null.
     */
    private static volatile HardDecodeMonitorThread mInstance = null;

    /**
     * Set true by the looper thread once mHandler exists and false after the loop returns; while
     * it is false, stop, unregister and dump requests are dropped.
     */
    private AtomicBoolean mReady = new AtomicBoolean(false);

    private HardDecodeMonitorHandler mHandler;

    /**
     * Maps a stream id to the info map passed at registration; it is read and written only by
     * handle methods running on the looper thread.
     */
    private HashMap<Long, Object> mHardDecMap;

    private final Object mStartLock = new Object();

    /**
     * Delay in milliseconds applied only to unregister messages; at 0 they are queued at once.
     */
    private int mGlobalMessageDelayed = 0;

    /**
     * Message codes carried in Message.what and matched in HardDecodeMonitorHandler.handleMessage.
     */
    private static final int MSG_QUIT = 0;
    private static final int MSG_CONFIGURE_DECODER = 1;
    private static final int MSG_STOP_DECODER = 2;
    private static final int MSG_RELEASE_DECODER = 3;
    private static final int MSG_RESET_DECODER = 4;
    private static final int MSG_REGISTER_DECODER = 5;
    private static final int MSG_UNREGISTER_DECODER = 6;
    private static final int MSG_DUMP_IDRFRAME = 7;

    /**
     * Holds the monitor only weakly, so queued messages do not keep it reachable; if it has been
     * collected, non-quit messages are logged and dropped.
     */
    private static class HardDecodeMonitorHandler extends Handler {
        private WeakReference<HardDecodeMonitorThread> mHardDecMonitorThread;

        private HardDecodeMonitorHandler(HardDecodeMonitorThread decodeMonitorThread) {
            mHardDecMonitorThread = new WeakReference<>(decodeMonitorThread);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            // Quit is handled before the weak reference is read, so the loop can stop even after
            // the monitor is gone; clearing the queue discards any pending requests.
            if (MSG_QUIT == what) {
                Looper loop = Looper.myLooper();
                if (null != loop) {
                    loop.quit();
                    this.removeCallbacksAndMessages(null);
                }
                return;
            }

            HardDecodeMonitorThread decodeMonitorThread = mHardDecMonitorThread.get();
            if (decodeMonitorThread == null) {
                YMFLog.warn(this, "[Decoder ]", "handleMessage:stateManager is null");
                return;
            }

            // Any exception from a handle method is logged here, so a single bad message does not
            // end the looper thread.
            try {
                switch (what) {
                    case MSG_REGISTER_DECODER:
                    {
                        HashMap<String, Object> decoderInfo = (HashMap<String, Object>) msg.obj;
                        decodeMonitorThread.handleRegisterMediaCodecClient(decoderInfo);
                        break;
                    }
                    case MSG_STOP_DECODER:
                    {
                        // obtainMessage boxed the stream id into a Long, and the cast unboxes it
                        // back.
                        long streamId = (long) msg.obj;
                        decodeMonitorThread.handleStopMediaCodec(streamId);
                        break;
                    }
                    case MSG_UNREGISTER_DECODER:
                    {
                        long streamId = (long) msg.obj;
                        decodeMonitorThread.handleUnRegisterMediaCodecClient(streamId);
                        break;
                    }
                    case MSG_DUMP_IDRFRAME:
                    {
                        DecoderDumpData dumpData = (DecoderDumpData) msg.obj;
                        if (dumpData != null) {
                            decodeMonitorThread.handleDumpDecodeIDRFrameData(dumpData);
                        }
                    }
                    default:
                        break;
                }
            } catch (Throwable t) {
                YMFLog.error(this, "[Decoder ]", "handler thread exception:" + t.toString());
            }
        }
    }

    /**
     * Bundles the dump arguments into one message object; the byte arrays are stored by reference,
     * not copied.
     */
    private class DecoderDumpData {
        public long mStreamId;
        public String name;
        public byte[] mSpsPps;
        public byte[] data;
    }

    /**
     * Drops null or empty info and calls made before the handler exists; unlike the other public
     * methods it does not check mReady.
     */
    public void registerMediaCodecMonitorClient(HashMap<String, Object> decoderInfo) {
        if (null == decoderInfo || null == mHandler || decoderInfo.isEmpty())
            return;

        mHandler.sendMessage(mHandler.obtainMessage(MSG_REGISTER_DECODER, decoderInfo));
    }

    private void handleRegisterMediaCodecClient(HashMap<String, Object> decoderInfo) {
        if (null == decoderInfo || decoderInfo.isEmpty())
            return;
        // The map must hold a Long under "streamId"; if the key is missing, null becomes the map
        // key, and registering the same id again replaces the earlier entry.
        Long streamId = (Long) decoderInfo.get("streamId");
        YMFLog.info(this, "[Decoder ]", "handleRegisterMediaCodecClient add streamId:" + streamId);
        mHardDecMap.put(streamId, decoderInfo);
    }

    public void unRegisterMediaCodecMonitorClient(long streamId) {
        if (!mReady.get() || null == mHandler) {
            return;
        }
        // With the delay at 0, the removal is queued behind any earlier messages, so a
        // registration sent first for the same id is applied first.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UNREGISTER_DECODER, streamId), mGlobalMessageDelayed);
    }

    private void handleUnRegisterMediaCodecClient(long streamId) {
        YMFLog.info(this, "[Decoder ]", "handleUnRegisterMediaCodecClient remove streamId:" + streamId);
        mHardDecMap.remove(streamId);

    }

    public void stopMediaCodec(long streamId) {
        if (!mReady.get() || null == mHandler) {
            return;
        }

        YMFLog.info(this, "[Decoder ]", "stopMediaCodec send message");
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_DECODER, streamId));
    }

    /**
     * Only logs, and only when the stream is registered with non-empty info; the decoder itself is
     * not touched.
     */
    private void handleStopMediaCodec(long streamId) {
        YMFLog.info(this, "[Decoder ]", "handleStopMediaCodec streamId:" + streamId);
        if (mHardDecMap.containsKey(streamId)) {
            HashMap<String, Object> decodeInfoMap = (HashMap<String, Object>) mHardDecMap.get(streamId);
            if (null != decodeInfoMap && !decodeInfoMap.isEmpty()) {
                YMFLog.info(this, "[Decoder ]", "MediaCodec stop block!");
            }
        }
    }

    /**
     * The arguments are packed here, and the manager callback runs later on the looper thread.
     */
    public void dumpDecodeIDRFrameData(long streamId, String name, byte[] spsPps, byte[] data) {
        if (!mReady.get() || null == mHandler) {
            return;
        }
        DecoderDumpData dumpData = new DecoderDumpData();
        dumpData.mStreamId = streamId;
        dumpData.mSpsPps = spsPps;
        dumpData.name = name;
        dumpData.data = data;

        mHandler.sendMessage(mHandler.obtainMessage(MSG_DUMP_IDRFRAME, dumpData));
    }

    private void handleDumpDecodeIDRFrameData(DecoderDumpData dumpData) {
        if (dumpData == null)
            return;
        YYVideoLibMgr.instance().onHardwareDecodeWrongFrameNotify(dumpData.mStreamId, dumpData.name, dumpData.mSpsPps, dumpData.data);
    }

    /**
     * The outer check skips locking once the instance exists; the inner check stops two threads
     * that both saw null from creating two instances.
     */
    public static HardDecodeMonitorThread instance() {
        if (null == mInstance) {
            synchronized (SYNC_FLAG) {
                if (null == mInstance) {
                    mInstance = new HardDecodeMonitorThread();
                }
            }
        }
        return mInstance;
    }

    public HardDecodeMonitorThread() {
        // The map is created before the thread starts because handle methods on that thread use
        // it.
        mHardDecMap = new HashMap<>();
        initThread();
    }

    public void init() {
        YMFLog.info(this, "[Decoder ]", "Init.");
    }

    public void deInit() {
    }

    // Starts the looper thread and waits up to 500 ms for its handler to be ready.
    private void initThread() {
        Thread thread = new Thread(this);
        thread.setName("YYVideoLib-HardDecodeMonitorThread");
        // run() must acquire mStartLock before it can notify, and wait() releases the lock, so the
        // notification cannot arrive before this thread waits; after 500 ms the constructor
        // returns regardless, and mHandler may still be null.
        synchronized (mStartLock) {
            try {
                thread.start();
                mStartLock.wait(500);
            } catch (Throwable e) {
                YMFLog.error(this, "[Decoder ]", "InitThread wait exception:" + e.getMessage());
            }
        }
        YMFLog.info(this, "[Decoder ]", "construct done.");
    }

    @Override
    public void run() {
        try {
            // Looper.prepare must precede the handler, which binds to this thread's looper.
            Looper.prepare();
            mHandler = new HardDecodeMonitorHandler(this);
            mReady.set(true);
            synchronized (mStartLock) {
                mStartLock.notifyAll();
            }
            // Blocks until MSG_QUIT calls quit(); only then is mReady cleared.
            Looper.loop();
            mReady.set(false);
        } catch (Throwable t) {
            YMFLog.error(this, "[Decoder ]", "end looper exception:" + t.getMessage() + " " + t.toString());
            t.printStackTrace();
        } finally {
            YMFLog.info(this, "[Decoder ]", "end looper!!!");
            deInit();
        }
    }
}
