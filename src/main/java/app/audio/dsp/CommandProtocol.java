/*
 * Runs one device session. open routes HID reports to onReportReceived and starts a single-thread
 * executor, which first runs ControllerTask and then posts onDeviceReady, so the ready event comes
 * only after that task returns. The setters queue their commands on the same executor through
 * enqueueCommand, so no two commands overlap, and each waits for a report before the next is
 * written. Replies are decoded on the thread that delivers HID reports: it writes the volatile
 * state fields and posts listener callbacks to the main looper. The getters only read those
 * fields, so apart from setMode a setter's effect appears only once the device's reply has been
 * decoded.
 */
package app.audio.dsp;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import app.audio.dsp.AudioDeviceController.AlcMode;
import app.audio.dsp.AudioDeviceController.BoostLevel;
import app.audio.dsp.AudioDeviceController.CompressorMode;
import app.audio.dsp.AudioDeviceController.EqPreset;
import app.audio.dsp.AudioDeviceController.GainStep;
import app.audio.dsp.AudioDeviceController.HpfMode;
import app.audio.dsp.AudioDeviceController.Parameter;
import app.audio.dsp.AudioDeviceController.StereoMode;
import app.audio.dsp.AudioDeviceController.StereoWidth;
import app.audio.dsp.AudioDeviceController.Switch;
import usb.hid.HidConnection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Command transport and cached state shared by every DSP backend. Commands go out as 64-byte HID
 * reports through HidConnection, one at a time on a single worker thread, each waiting up to its
 * own timeout for a reply. Replies arrive on the HID reader thread, line by line, and are handed
 * to the first recognizer that accepts them; its decoder updates the cached state. Subclasses
 * supply the command builders, recognizers and decoders of their protocol; a builder that returns
 * null means the protocol has no such command.
 */
public abstract class CommandProtocol implements AudioDeviceController.DeviceBackend {

    /**
     * One command: the bytes of the report and how long to wait for its reply.
     */
    public static class Command {
        /**
         * Passed as is to hidConnection.write. The constructor keeps this array reference rather
         * than a copy, so changing the array later changes what is sent.
         */
        public final byte[] data;
        /**
         * This bounds how long sendCommand waits after the write. Any report ends the wait, not
         * only one that answers this command.
         */
        public final int timeoutMs;

        public Command(byte[] data, int timeoutMs) {
            this.data = data;
            this.timeoutMs = timeoutMs;
        }

        @Override
        public String toString() {
            // text stops at the first NUL, so a command whose bytes contain a NUL is logged only
            // up to that byte.
            return text(data, data.length);
        }
    }

    /**
     * A reply that a decoder cannot read.
     */
    public static class ProtocolException extends Exception {
        /**
         * Only the message is kept: handleResponse logs it and drops the reply line.
         */
        public ProtocolException(String message) {
            super(message);
        }
    }

    public static final String TAG = "CommandProtocol";

    /**
     * Created once per instance and reused by each open and close.
     */
    public final HidConnection hidConnection = new HidConnection();
    /**
     * Guarded by its own monitor. Because it is a set, adding the same listener twice registers it
     * once.
     */
    public final HashSet<DeviceFlags> listeners = new HashSet<>();
    /**
     * Callbacks are posted here so they run on the main thread in the order they were posted.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null before open and after close. Each open creates a new executor.
     */
    public ExecutorService executor;
    /**
     * Set in open and not cleared by close. While it is null, the vendor and product id getters
     * return 0.
     */
    public UsbDevice usbDevice;

    /**
     * Counts reply reports; a command waits on it until it changes or its timeout ends.
     */
    public final Object replyLock = new Object();
    /**
     * Changed only while replyLock is held. sendCommand compares it for equality with a snapshot,
     * so wrapping past Integer.MAX_VALUE would not break the wait.
     */
    public int replyCount;
    /**
     * The last non-empty, trimmed line received. It is volatile because it is written on the
     * reader thread.
     */
    public volatile String lastResponse;

    /**
     * Empty until the matching reply is decoded. resetVersionState empties them again at the start
     * of each session.
     */
    public volatile String dspVersion = "";
    public volatile String firmwareVersion = "";
    public volatile String pkgVersion = "";
    public volatile String serialNumber = "";
    public volatile String interfaceId = "";

    /**
     * Zero until a reply is decoded. The Switch and enum fields below start as UNKNOWN instead.
     */
    public volatile float gain;
    public volatile float volume;
    public volatile int monitorMix;
    public volatile int currentDspMode;
    public volatile Switch compressorState = Switch.UNKNOWN;
    public volatile Switch limiterEnabled = Switch.UNKNOWN;
    public volatile Switch lockMode = Switch.UNKNOWN;
    public volatile Switch muteState = Switch.UNKNOWN;
    public volatile Switch swapStereo = Switch.UNKNOWN;
    public volatile Switch dimMode = Switch.UNKNOWN;
    public volatile Switch meterMode = Switch.UNKNOWN;
    public volatile Switch bassTamerMode = Switch.UNKNOWN;
    public volatile Switch deesserMode = Switch.UNKNOWN;
    public volatile CompressorMode compressorMode = CompressorMode.UNKNOWN;
    public volatile AlcMode alcMode = AlcMode.UNKNOWN;
    public volatile StereoMode stereoMode = StereoMode.UNKNOWN;
    public volatile StereoWidth stereoWidth = StereoWidth.UNKNOWN;
    public volatile HpfMode hpfMode = HpfMode.UNKNOWN;
    public volatile EqPreset sm7Eq = EqPreset.UNKNOWN;
    public volatile BoostLevel boostState = BoostLevel.UNKNOWN;
    /**
     * EQ band gains, 0-based as the decoders report them.
     */
    public final GainStep[] eqBands = new GainStep[5];

    public CommandProtocol() {
        // Filling the array keeps getEqBand from returning null before any band reply arrives.
        Arrays.fill(eqBands, GainStep.UNKNOWN);
    }

    // region Transport

    public static String text(byte[] data, int length) {
        // Reports are NUL-padded ASCII: the text ends at the first NUL.
        int end = 0;
        // length bounds the scan to the received bytes. For example, "OK" followed by NULs in a
        // 64-byte report gives end = 2 and the text "OK".
        while (end < length && data[end] != 0) {
            end++;
        }
        // Bytes above 0x7F are not valid US-ASCII and decode to the replacement character.
        return new String(data, 0, end, StandardCharsets.US_ASCII);
    }

    /**
     * Opens the HID link on the connection UsbAudioDevice opened, then sets up the session on the
     * worker thread and reports the device ready once that is done.
     */
    @Override
    public void open(UsbDevice device, UsbDeviceConnection connection) throws IOException {
        // Stored before the HID link is opened, so the device ids are available even if opening
        // fails.
        usbDevice = device;
        // The listener is assigned before the link opens, so report delivery never finds it unset.
        hidConnection.reportListener = new HidConnection.ReportListener() {
            @Override
            public void onReport(byte[] data, int nBytes) {
                onReportReceived(data, nBytes);
            }
        };
        // If this throws IOException, no executor is created and no ready event is sent.
        hidConnection.open(device, connection);
        executor = Executors.newSingleThreadExecutor();
        // The session task is queued first. The ready runnable queued after it cannot start until
        // the task returns.
        executor.execute(new ControllerTask(this));
        executor.execute(new Runnable() {
            @Override
            public void run() {
                notifyListeners(new Consumer<DeviceFlags>() {
                    @Override
                    public void accept(DeviceFlags listener) {
                        listener.onDeviceReady();
                    }
                });
            }
        });
    }

    @Override
    public void close() {
        // The base clearTimers does nothing. Subclasses use it to stop their own timers before the
        // worker stops.
        clearTimers();
        if (executor != null) {
            // The worker stops before the link closes under it.
            executor.shutdownNow();
            try {
                // Waits at most 500 ms. If the worker has not finished by then, close still goes
                // on and closes the link.
                executor.awaitTermination(500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag, which the exception cleared.
                Thread.currentThread().interrupt();
            }
            // With executor null, enqueueCommand drops any command until the next open.
            executor = null;
        }
        // Closed last, after the worker has been asked to stop, so a running command is not cut
        // off by the link closing first.
        hidConnection.close();
    }

    /**
     * Writes the command and waits until a reply arrives or the command's timeout has passed. A
     * null command is not sent. Runs on the worker thread; a missing reply is only logged.
     */
    public void sendCommand(Command command) {
        // Nothing is sent once the worker is being stopped.
        if (command == null || Thread.currentThread().isInterrupted()) {
            // A null command means the protocol lacks it. An interrupted worker is being shut down
            // by close.
            return;
        }
        // The lock is held across the write and the wait, so concurrent callers are serialized.
        // The reader thread can increment replyCount only while this thread is inside wait,
        // because wait releases the lock.
        synchronized (replyLock) {
            // The snapshot is taken before the write, so a reply that arrives while the write is
            // still in progress is still counted.
            int before = replyCount;
            // A negative result means the write failed. The method then returns without waiting,
            // and the next command goes out at once.
            if (hidConnection.write(command.data) < 0) {
                Log.w(TAG, "sendCommand: write failed for '" + command + "'");
                return;
            }
            // The multiplication is done in long to avoid int overflow. For example, timeoutMs 250
            // gives a deadline 250,000,000 ns ahead.
            long deadline = System.nanoTime() + command.timeoutMs * 1000000L;
            try {
                // The loop re-checks the count after each wake-up, so spurious wake-ups do not end
                // the wait early.
                while (replyCount == before) {
                    long left = deadline - System.nanoTime();
                    // If a late reply comes after this timeout, it is still decoded. If it arrives
                    // while the next command is waiting, it ends that command's wait early.
                    if (left <= 0) {
                        Log.w(TAG, "sendCommand: no reply to '" + command + "' within " + command.timeoutMs + " ms");
                        return;
                    }
                    // Splits the remaining nanoseconds into milliseconds and nanoseconds for wait.
                    // For example, left = 1,234,567 gives wait(1, 234567).
                    replyLock.wait(left / 1000000L, (int) (left % 1000000L));
                }
            } catch (InterruptedException e) {
                // Re-sets the flag so later sendCommand calls on this thread return at once, and
                // the executor sees the shutdown.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Queues the command behind those already waiting on the worker thread.
     */
    public void enqueueCommand(final Command command) {
        // executor is read once into a local, so close setting the field to null between the check
        // and execute cannot cause a NullPointerException here.
        ExecutorService worker = executor;
        // Drops the command if it is null, if open has not run, or if close has run.
        if (command != null && worker != null && !worker.isShutdown()) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    sendCommand(command);
                }
            });
        }
    }

    /**
     * A reply told that more of it has to be read: the version read is asked again.
     */
    public void requestMoreData() {
        // If the protocol has no DSP version query, the builder returns null and nothing is
        // queued.
        enqueueCommand(dspVersionRequest());
    }

    public final void onReportReceived(byte[] data, int nBytes) {
        // Only the first nBytes count, and the text stops at the first NUL within them.
        String reply = text(data, nBytes);
        // One report may hold several lines separated by runs of CR and LF. They are handled in
        // order, and blank lines are skipped.
        for (String line : reply.split("[\r\n]+")) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty()) {
                lastResponse = trimmed;
                handleResponse(trimmed);
            }
        }
        // The count rises once per report, after all its lines are decoded. The waiting command
        // therefore resumes only when the state from this report is in place, whether or not any
        // line was recognized.
        synchronized (replyLock) {
            replyCount++;
            replyLock.notifyAll();
        }
    }

    /**
     * Hands one reply line to the first recognizer that accepts it. A reply its decoder rejects
     * is logged and dropped.
     */
    public void handleResponse(String response) {
        // The recognizers are checked in this order and the first match wins. A line that
        // isKnownResponse accepts is only logged and never decoded, even if a later recognizer
        // would also match.
        try {
            if (isKnownResponse(response)) {
                Log.d(TAG, "handleResponse: " + response);
            } else if (isDspVersionReply(response)) {
                dspVersion = dspVersionCallback(response);
                onDspVersionReady();
            } else if (isFwVersionReply(response)) {
                firmwareVersion = decodeFwVersionResponse(response);
                onFirmwareVersionReady();
            } else if (isPkgVersionReply(response)) {
                pkgVersion = decodePkgVersionResponse(response);
                onPkgVersionChanged();
            } else if (isSerialNumberReply(response)) {
                serialNumber = decodeSerialNumberResponse(response);
                onSerialNumberChanged();
            } else if (isInterfaceIdReply(response)) {
                interfaceId = decodeInterfaceIdResponse(response);
                onInterfaceIdChanged();
            } else if (isInputGainReply(response)) {
                // The value is copied into a final local because the listener runs later on the
                // main thread, when gain may already hold a newer value.
                final float value = decodeGainResponse(response);
                gain = value;
                notifyListeners(new Consumer<DeviceFlags>() {
                    @Override
                    public void accept(DeviceFlags listener) {
                        listener.onGainChanged(value);
                    }
                });
            } else if (isVolumeReply(response)) {
                // Volume, mute, bass tamer, de-esser and compressor state update their fields
                // without notifying listeners. Callers see the new value on their next read.
                volume = decodeVolumeResponse(response);
            } else if (isLockReply(response)) {
                final Switch value = decodeLockResponse(response);
                lockMode = value;
                notifyListeners(new Consumer<DeviceFlags>() {
                    @Override
                    public void accept(DeviceFlags listener) {
                        listener.onLockChanged(value);
                    }
                });
            } else if (isMuteReply(response)) {
                muteState = decodeMuteResponse(response);
            } else if (isDspModeResponse(response)) {
                // Both this branch and the acknowledgement branch below set the mode and report
                // MODE. setMode has already stored the requested value before its command goes
                // out.
                currentDspMode = decodeModeNumber(response);
                notifySetting(Parameter.MODE);
            } else if (isAckResponse(response)) {
                currentDspMode = decodeMode(response);
                notifySetting(Parameter.MODE);
            } else if (isMeterModeResponse(response)) {
                final Switch value = decodeMeterMode(response);
                meterMode = value;
                notifyListeners(new Consumer<DeviceFlags>() {
                    @Override
                    public void accept(DeviceFlags listener) {
                        listener.onMeteringChanged(value);
                    }
                });
            } else if (isDimResponse(response)) {
                dimMode = decodeDimMode(response);
                notifySetting(Parameter.DIMMING);
            } else if (isEqResponse(response)) {
                sm7Eq = decodeEqMode(response);
                notifySetting(Parameter.SM7_EQ);
            } else if (isBassTamerResponse(response)) {
                bassTamerMode = decodeBassTamerMode(response);
            } else if (isDeesserResponse(response)) {
                deesserMode = decodeDeesserMode(response);
            } else if (isAlcResponse(response)) {
                final AlcMode value = decodeAlcMode(response);
                alcMode = value;
                notifyListeners(new Consumer<DeviceFlags>() {
                    @Override
                    public void accept(DeviceFlags listener) {
                        listener.onAlcChanged(value);
                    }
                });
            } else if (isBoostResponse(response)) {
                // queryBoostState returns before this runs. The new level reaches listeners
                // through the BOOST setting event.
                boostState = parseBoostLevel(response);
                notifySetting(Parameter.BOOST);
            } else if (isCompressorLevelReply(response)) {
                compressorMode = decodeCompressorLevel(response);
                notifySetting(Parameter.COMPRESSOR);
            } else if (isCompressorStateReply(response)) {
                compressorState = decodeCompressorState(response);
            } else if (isLimiterReply(response)) {
                final Switch value = decodeLimiterState(response);
                limiterEnabled = value;
                notifyListeners(new Consumer<DeviceFlags>() {
                    @Override
                    public void accept(DeviceFlags listener) {
                        listener.onLimiterChanged(value);
                    }
                });
            } else if (isMonitorMixReply(response)) {
                monitorMix = decodeMonitorMixResponse(response);
                notifySetting(Parameter.MONITOR_MIX);
            } else if (isEqReply(response)) {
                Pair<Integer, GainStep> band = decodeEqResponse(response);
                // Pair.first is used as a 0-based index. For example, a decoder returning (0,
                // step) sets band 1, which getEqBand(1) then returns.
                eqBands[band.first] = band.second;
                notifySetting(Parameter.EQ);
            } else if (isEqBandResponse(response)) {
                Pair<Integer, GainStep> band = decodeEqBand(response);
                eqBands[band.first] = band.second;
                notifySetting(Parameter.EQ);
            } else if (isStereoModeResponse(response)) {
                stereoMode = decodeStereoMode(response);
                notifySetting(Parameter.STEREO_MODE);
            } else if (isStereoWidthResponse(response)) {
                stereoWidth = decodeStereoWidth(response);
                notifySetting(Parameter.STEREO_WIDTH);
            } else if (isSwapStereoResponse(response)) {
                swapStereo = decodeSwapStereo(response);
                notifySetting(Parameter.STEREO_SWAP);
            } else if (isHpfResponse(response)) {
                final HpfMode value = decodeHpfMode(response);
                hpfMode = value;
                notifyListeners(new Consumer<DeviceFlags>() {
                    @Override
                    public void accept(DeviceFlags listener) {
                        listener.onHpfChanged(value);
                    }
                });
            } else {
                Log.w(TAG, "handleResponse: unknown reply '" + response + "'");
            }
        } catch (ProtocolException | RuntimeException e) {
            Log.w(TAG, "handleResponse: " + e.getMessage());
        }
    }

    /**
     * Calls every listener on the main thread, from a copy of the set.
     */
    public final void notifyListeners(final Consumer<DeviceFlags> event) {
        // The snapshot is taken under the lock, so adding or removing a listener while the event
        // is dispatched does not affect it. A listener removed after this point still receives the
        // event.
        final DeviceFlags[] copy;
        synchronized (listeners) {
            copy = listeners.toArray(new DeviceFlags[0]);
        }
        // Posting keeps the listener callbacks off both the HID reader thread and the worker
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (DeviceFlags listener : copy) {
                    event.accept(listener);
                }
            }
        });
    }

    /**
     * Tells every listener that the device reported this setting.
     */
    public final void notifySetting(final Parameter parameter) {
        notifyListeners(new Consumer<DeviceFlags>() {
            @Override
            public void accept(DeviceFlags listener) {
                listener.onSettingChanged(parameter);
            }
        });
    }

    @Override
    public void addListener(DeviceFlags listener) {
        // Uses the same monitor as the snapshot in notifyListeners.
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(DeviceFlags listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // endregion

    // region Session

    /**
     * Reads versions, then every setting. Runs on the worker thread through ControllerTask.
     */
    public void initializeSession() {
        // Clears the previous session's versions first, so the getters return empty strings rather
        // than stale values while the reads run.
        resetVersionState();
        // Each sendCommand waits for a report before the next one is written, so these queries go
        // out strictly one after another. A query the protocol lacks is null and skipped.
        sendCommand(initFirmwareVersion());
        sendCommand(initDspVersion());
        sendCommand(pkgVersionRequest());
        sendCommand(serialNumberRequest());
        sendCommand(interfaceIdRequest());
        // Both hooks run before the setting queries. The base versions of both are empty.
        resetDeviceState();
        resetState();
        sendCommand(inputGainRequest());
        sendCommand(volumeRequest());
        sendCommand(monitorMixRequest());
        sendCommand(lockRequest());
        sendCommand(limiterStateRequest());
        // Some settings have two query builders, such as dspModeRequest and dspModeCommand. A
        // protocol that has only one of them sends just that one.
        sendCommand(dspModeRequest());
        sendCommand(dspModeCommand());
        sendCommand(hpfQueryCommand());
        sendCommand(bassTamerQueryCommand());
        sendCommand(deesserQueryCommand());
        sendCommand(alcStatusCommand());
        // The loop runs over bands 1 to eqBands.length, which is 1 to 5, matching the 1-based band
        // numbers the builders take.
        for (int band = 1; band <= eqBands.length; band++) {
            sendCommand(eqBandQueryRequest(band));
        }
    }

    public void resetVersionState() {
        dspVersion = "";
        firmwareVersion = "";
        pkgVersion = "";
        serialNumber = "";
        interfaceId = "";
    }

    /**
     * Hook of the register protocols: clears and reads their device state.
     */
    public void resetDeviceState() {
    }

    /**
     * Hook of the text protocols: clears and reads their settings.
     */
    public void resetState() {
    }

    /**
     * Hook with an empty body. close calls it before stopping the worker.
     */
    public void clearTimers() {
    }

    /**
     * Calls sendCommand directly, so it blocks the calling thread until a report arrives or the
     * timeout passes.
     */
    public void refreshCompressorState() {
        sendCommand(compressorStateRequest());
    }

    public void refreshCompressorMode() {
        sendCommand(compressorLevelRequest());
    }

    /**
     * The reset methods set their field to UNKNOWN before querying. If the protocol has no query,
     * or the reply never comes, the field stays UNKNOWN.
     */
    public void resetDimming() {
        dimMode = Switch.UNKNOWN;
        sendCommand(dimModeCommand());
    }

    public void resetMeter() {
        meterMode = Switch.UNKNOWN;
        sendCommand(meterModeCommand());
    }

    public void resetEq() {
        sm7Eq = EqPreset.UNKNOWN;
        sendCommand(eqQueryCommand());
        for (int band = 1; band <= eqBands.length; band++) {
            // Band n is cleared at index n - 1 before its query is sent, so each band shows
            // UNKNOWN until its own reply is decoded.
            eqBands[band - 1] = GainStep.UNKNOWN;
            sendCommand(eqBandQueryCommand(band));
        }
    }

    public void resetStereoWidth() {
        stereoWidth = StereoWidth.UNKNOWN;
        sendCommand(stereoWidthQueryCommand());
    }

    public void resetStereoMode() {
        stereoMode = StereoMode.UNKNOWN;
        sendCommand(stereoModeQueryCommand());
    }

    public void resetCompressor() {
        compressorMode = CompressorMode.UNKNOWN;
        sendCommand(compressorLevelRequest());
    }

    public void resetLimiter() {
        limiterEnabled = Switch.UNKNOWN;
        sendCommand(limiterStateRequest());
    }

    public void resetSwapStereo() {
        swapStereo = Switch.UNKNOWN;
        sendCommand(swapStereoQueryCommand());
    }

    public void resetLock() {
        lockMode = Switch.UNKNOWN;
        sendCommand(lockRequest());
    }

    /**
     * Asks for the boost level when the protocol can, and returns the level known so far.
     */
    public BoostLevel queryBoostState() {
        // The query is only queued, so the value returned is the one known before this request is
        // answered.
        enqueueCommand(boostStatusRequest());
        return boostState;
    }

    public void onDspVersionReady() {
        Log.i(TAG, "DSP version " + dspVersion);
    }

    public void onFirmwareVersionReady() {
        Log.i(TAG, "firmware version " + firmwareVersion);
    }

    /**
     * Only re-runs the DSP version hook. The base hook logs the current version.
     */
    public void notifyVersionChanged() {
        onDspVersionReady();
    }

    public void onPkgVersionChanged() {
        Log.i(TAG, "package version " + pkgVersion);
    }

    public void onSerialNumberChanged() {
        Log.i(TAG, "serial number " + serialNumber);
    }

    public void onInterfaceIdChanged() {
        Log.i(TAG, "interface id " + interfaceId);
    }

    // endregion

    // region Encoding

    /** Text protocol: a key alone reads it. */
    public byte[] encodeKeyGet(String key) {
        // Only the text bytes are produced, with no NUL or line terminator added.
        return key.getBytes(StandardCharsets.US_ASCII);
    }

    /** Text protocol: "key=value" writes it. */
    public byte[] encodeKeySet(String key, String value) {
        // For example, key "gain" and value "12" give "gain=12".
        return (key + "=" + value).getBytes(StandardCharsets.US_ASCII);
    }

    /** Text protocol: reads a DSP block by its hex id. */
    public byte[] encodeRegisterGet(String blockId) {
        // For example, blockId "1A" gives "getBlock 1A".
        return ("getBlock " + blockId).getBytes(StandardCharsets.US_ASCII);
    }

    /** Text protocol: writes a DSP block by its hex id. */
    public byte[] encodeRegisterSet(String blockId, String value) {
        // For example, blockId "1A" and value "3" give "setBlock 1A 3".
        return ("setBlock " + blockId + " " + value).getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The four format methods delegate to the encode methods, so overriding an encode method
     * changes what its format method produces too.
     */
    public byte[] formatQuery(String key) {
        return encodeKeyGet(key);
    }

    public byte[] formatParam(String key, String value) {
        return encodeKeySet(key, value);
    }

    public byte[] formatBlockQuery(String blockId) {
        return encodeRegisterGet(blockId);
    }

    public byte[] formatSet(String blockId, String value) {
        return encodeRegisterSet(blockId, value);
    }

    /** Register protocol: reads a register by its hex id. */
    public byte[] buildReadCommand(String register) {
        // For example, register "10" gives "rd 10".
        return ("rd " + register).getBytes(StandardCharsets.US_ASCII);
    }

    /** Register protocol: writes a register by its hex id. */
    public byte[] buildWriteCommand(String register, String value) {
        // For example, register "10" and value "FF" give "wr 10 FF".
        return ("wr " + register + " " + value).getBytes(StandardCharsets.US_ASCII);
    }

    /** Register protocol: reads a named value, answered by its digits. */
    public byte[] buildNamedReadCommand(String name) {
        return name.getBytes(StandardCharsets.US_ASCII);
    }

    /** Register protocol: writes a named value, answered by "OK". */
    public byte[] buildNamedWriteCommand(String name, String value) {
        return (name + " " + value).getBytes(StandardCharsets.US_ASCII);
    }

    /** Register protocol: dumps length bytes of memory from address, as "ADDR: xx xx ..." lines. */
    public byte[] buildMemoryReadCommand(int address, int length) {
        // %04X pads the address to at least four uppercase hex digits. For example, address 0x1A0
        // and length 16 give "md 01A0 16".
        return String.format("md %04X %d", address, length).getBytes(StandardCharsets.US_ASCII);
    }

    // endregion

    // region Commands (null: the protocol has none)

    /** Firmware version query. */
    public Command fwVersionRequest() {
        // Returning null from a builder makes enqueueCommand and sendCommand skip it silently, so
        // a setting the protocol lacks costs no time and produces no log.
        return null;
    }

    public Command dspVersionRequest() {
        return null;
    }

    public Command initFirmwareVersion() {
        // The session reads go through the init methods, so a subclass can change the read at
        // startup without changing fwVersionRequest.
        return fwVersionRequest();
    }

    public Command initDspVersion() {
        return dspVersionRequest();
    }

    public Command pkgVersionRequest() {
        return null;
    }

    public Command serialNumberRequest() {
        return null;
    }

    public Command interfaceIdRequest() {
        return null;
    }

    public Command inputGainRequest() {
        return null;
    }

    public Command gainSetRequest(float newValue) {
        return null;
    }

    public Command volumeRequest() {
        return null;
    }

    public Command volumeSetRequest(float newValue) {
        return null;
    }

    public Command lockRequest() {
        return null;
    }

    public Command lockSetRequest(Switch lock) {
        return null;
    }

    public Command muteSetRequest(Switch value) {
        return null;
    }

    public Command monitorMixRequest() {
        return null;
    }

    public Command monitorMixSetRequest(int newValue) {
        return null;
    }

    public Command limiterStateRequest() {
        return null;
    }

    public Command limiterSetRequest(Switch value) {
        return null;
    }

    public Command compressorLevelRequest() {
        return null;
    }

    public Command compressorModeRequest(CompressorMode mode) {
        return null;
    }

    /** Register protocol's compressor level write. */
    public Command compressorLevelSetRequest(CompressorMode level) {
        return null;
    }

    public Command compressorStateRequest() {
        return null;
    }

    public Command compressorSetRequest(Switch value) {
        return null;
    }

    public Command dspModeRequest() {
        return null;
    }

    public Command dspModeSetRequest(int dspMode) {
        return null;
    }

    public Command dspModeCommand() {
        return null;
    }

    public Command dspModeSetCommand(int mode) {
        return null;
    }

    public Command eqBandQueryRequest(int band) {
        return null;
    }

    public Command eqBandRequest(int band, GainStep gain) {
        return null;
    }

    public Command eqBandQueryCommand(int band) {
        return null;
    }

    public Command eqBandSetCommand(int band, GainStep gain) {
        return null;
    }

    public Command eqQueryCommand() {
        return null;
    }

    public Command eqSetCommand(EqPreset eq) {
        return null;
    }

    public Command bassTamerQueryCommand() {
        return null;
    }

    public Command deesserQueryCommand() {
        return null;
    }

    public Command alcStatusCommand() {
        return null;
    }

    public Command dimModeCommand() {
        return null;
    }

    public Command dimSetCommand(Switch mode) {
        return null;
    }

    public Command meterModeCommand() {
        return null;
    }

    public Command meterSetCommand(Switch mode) {
        return null;
    }

    public Command stereoModeQueryCommand() {
        return null;
    }

    public Command stereoModeSetCommand(StereoMode mode) {
        return null;
    }

    public Command stereoWidthQueryCommand() {
        return null;
    }

    public Command stereoWidthSetCommand(StereoWidth width) {
        return null;
    }

    public Command swapStereoQueryCommand() {
        return null;
    }

    public Command swapStereoSetCommand(Switch mode) {
        return null;
    }

    /** The swap stereo query. */
    public Command modeQueryCommand() {
        return swapStereoQueryCommand();
    }

    /**
     * Delegates to swapStereoSetCommand, so it is null unless that builder is overridden.
     */
    public Command toggleSwapStereo(Switch mode) {
        return swapStereoSetCommand(mode);
    }

    /** HPF block query. */
    public Command hpfQueryCommand() {
        return null;
    }

    public Command hpfSetCommand(HpfMode mode) {
        return null;
    }

    public Command boostStatusRequest() {
        return null;
    }

    public Command boostLevelRequest(BoostLevel level) {
        return null;
    }

    // endregion

    // region Recognizers (false: the protocol has no such reply)

    public boolean isKnownResponse(String response) {
        // A true result makes handleResponse log the line and stop, before any decoder runs.
        return false;
    }

    /** DSP version reply. */
    public boolean isDspVersionReply(String response) {
        return false;
    }

    /** Firmware version reply. */
    public boolean isFwVersionReply(String response) {
        return false;
    }

    public boolean isPkgVersionReply(String response) {
        return false;
    }

    public boolean isSerialNumberReply(String response) {
        return false;
    }

    public boolean isInterfaceIdReply(String response) {
        return false;
    }

    public boolean isInputGainReply(String response) {
        return false;
    }

    public boolean isVolumeReply(String response) {
        return false;
    }

    public boolean isLockReply(String response) {
        return false;
    }

    public boolean isMuteReply(String response) {
        return false;
    }

    public boolean isDspModeResponse(String response) {
        return false;
    }

    public boolean isAckResponse(String response) {
        return false;
    }

    public boolean isMeterModeResponse(String response) {
        return false;
    }

    public boolean isDimResponse(String response) {
        return false;
    }

    /** SM7 EQ reply. */
    public boolean isEqResponse(String response) {
        return false;
    }

    public boolean isBassTamerResponse(String response) {
        return false;
    }

    public boolean isDeesserResponse(String response) {
        return false;
    }

    public boolean isAlcResponse(String response) {
        return false;
    }

    public boolean isBoostResponse(String response) {
        return false;
    }

    public boolean isCompressorLevelReply(String response) {
        return false;
    }

    public boolean isCompressorStateReply(String response) {
        return false;
    }

    /** Limiter reply. */
    public boolean isLimiterReply(String response) {
        return false;
    }

    public boolean isMonitorMixReply(String response) {
        return false;
    }

    public boolean isEqReply(String response) {
        return false;
    }

    public boolean isEqBandResponse(String response) {
        return false;
    }

    public boolean isStereoModeResponse(String response) {
        return false;
    }

    public boolean isStereoWidthResponse(String response) {
        return false;
    }

    public boolean isSwapStereoResponse(String response) {
        return false;
    }

    public boolean isHpfResponse(String response) {
        return false;
    }

    // endregion

    // region Decoders (throw: the protocol has no such reply)

    public static ProtocolException unsupported(String response) {
        // The exception is returned rather than thrown, so the decoders below write throw
        // unsupported(response).
        return new ProtocolException("unsupported reply '" + response + "'");
    }

    public String parseDspVersion(String response) throws ProtocolException {
        // handleResponse calls a decoder only after its recognizer returns true. These defaults
        // therefore throw only when a subclass overrides a recognizer but not its decoder, and the
        // line is then logged and dropped.
        throw unsupported(response);
    }

    public String dspVersionCallback(String response) throws ProtocolException {
        // The DSP version reply branch calls this, so overriding parseDspVersion is enough to
        // decode that reply.
        return parseDspVersion(response);
    }

    /** Firmware version decoder. */
    public String decodeFwVersionResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public String decodePkgVersionResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public String decodeSerialNumberResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public String decodeInterfaceIdResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public float decodeGainResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public float decodeVolumeResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Switch decodeLockResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Switch decodeMuteResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public int decodeModeNumber(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public int decodeMode(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Switch decodeMeterMode(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Switch decodeDimMode(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public EqPreset decodeEqMode(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Switch decodeBassTamerMode(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Switch decodeDeesserMode(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public AlcMode decodeAlcMode(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public BoostLevel parseBoostLevel(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public CompressorMode decodeCompressorLevel(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Switch decodeCompressorState(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Switch decodeLimiterState(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public int decodeMonitorMixResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Pair<Integer, GainStep> decodeEqResponse(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Pair<Integer, GainStep> decodeEqBand(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public StereoMode decodeStereoMode(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public StereoWidth decodeStereoWidth(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public Switch decodeSwapStereo(String response) throws ProtocolException {
        throw unsupported(response);
    }

    public HpfMode decodeHpfMode(String response) throws ProtocolException {
        throw unsupported(response);
    }

    // endregion

    // region Features and ranges

    @Override
    public boolean isEnabled(Parameter parameter) {
        // With the default supportsFeature, no parameter is reported as enabled.
        return supportsFeature(parameter);
    }

    public boolean supportsFeature(Parameter feature) {
        return false;
    }

    public boolean isFeatureAvailable() {
        return false;
    }

    public boolean supportsAdvancedParams() {
        return false;
    }

    public String dspModeName(int mode) {
        // The same text for every mode number unless a subclass overrides this.
        return "N/A";
    }

    public float getGainMax() {
        // getMaxGain returns this value, so by default the gain range is 0 to 0.
        return 0;
    }

    public float getVolumeMin() {
        return 0;
    }

    public float getVolumeMax() {
        return 0;
    }

    // endregion

    // region DeviceBackend getters

    @Override
    public String getDspVersion() {
        // Empty until the version reply of the current session has been decoded.
        return dspVersion;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public String getPackageVersion() {
        return pkgVersion;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    /** The interface id. */
    @Override
    public String getInterfaceId() {
        return interfaceId;
    }

    /** The USB vendor id. */
    @Override
    public int getVendorId() {
        // Returns 0 until open has stored a device.
        return usbDevice != null ? usbDevice.getVendorId() : 0;
    }

    /** The USB product id. */
    @Override
    public int getProductId() {
        return usbDevice != null ? usbDevice.getProductId() : 0;
    }

    /** The monitor mix, 0-100 %. */
    @Override
    public int getMonitorMix() {
        return monitorMix;
    }

    /** The input gain in dB. */
    @Override
    public float getGain() {
        return gain;
    }

    /** The lowest input gain. */
    @Override
    public float getMinGain() {
        return 0;
    }

    /** The highest input gain. */
    @Override
    public float getMaxGain() {
        return getGainMax();
    }

    /** The highest volume. */
    @Override
    public float getMaxVolume() {
        return getVolumeMax();
    }

    /** The lowest volume. */
    @Override
    public float getMinVolume() {
        return getVolumeMin();
    }

    @Override
    public float getVolume() {
        return volume;
    }

    @Override
    public int getMode() {
        return currentDspMode;
    }

    /** The name of a DSP mode. */
    @Override
    public String getModeName(int mode) {
        return dspModeName(mode);
    }

    /** band is 1-based, as the commands take it. */
    @Override
    public GainStep getEqBand(int band) {
        // Band 1 reads eqBands[0]. Band 0 or band 6 returns UNKNOWN instead of throwing.
        return band >= 1 && band <= eqBands.length ? eqBands[band - 1] : GainStep.UNKNOWN;
    }

    @Override
    public AlcMode getAlcMode() {
        return alcMode;
    }

    @Override
    public BoostLevel getBoostLevel() {
        return boostState;
    }

    @Override
    public Switch getBassTamerMode() {
        return bassTamerMode;
    }

    @Override
    public CompressorMode getCompressorMode() {
        return compressorMode;
    }

    @Override
    public Switch getDeesserMode() {
        return deesserMode;
    }

    @Override
    public Switch getDimmingMode() {
        return dimMode;
    }

    @Override
    public HpfMode getHpfMode() {
        return hpfMode;
    }

    @Override
    public Switch getLimiterMode() {
        return limiterEnabled;
    }

    @Override
    public Switch getLockMode() {
        return lockMode;
    }

    @Override
    public Switch getMeteringMode() {
        return meterMode;
    }

    @Override
    public EqPreset getSm7EqMode() {
        return sm7Eq;
    }

    @Override
    public StereoMode getStereoMode() {
        return stereoMode;
    }

    @Override
    public Switch getStereoSwapMode() {
        return swapStereo;
    }

    @Override
    public StereoWidth getStereoWidthMode() {
        return stereoWidth;
    }

    // endregion

    // region DeviceBackend setters: each queues its command; the device's reply updates the state

    @Override
    public void setGain(float gainDb) {
        // The setters leave local state alone and queue their command. If the builder returns
        // null, the call does nothing.
        enqueueCommand(gainSetRequest(gainDb));
    }

    @Override
    public void setVolume(float value) {
        enqueueCommand(volumeSetRequest(value));
    }

    @Override
    public void setMode(int value) {
        // The register protocols acknowledge with a bare "OK", which decodes to this mode.
        currentDspMode = value;
        // Both builders are queued in this order. A protocol that has only one of them sends just
        // that one.
        enqueueCommand(dspModeSetRequest(value));
        enqueueCommand(dspModeSetCommand(value));
    }

    @Override
    public void setMonitorMix(int target) {
        enqueueCommand(monitorMixSetRequest(target));
    }

    @Override
    public void setMute(boolean value) {
        // true is sent as ON and false as OFF.
        enqueueCommand(muteSetRequest(value ? Switch.ON : Switch.OFF));
    }

    @Override
    public void setLimiter(Switch value) {
        enqueueCommand(limiterSetRequest(value));
    }

    @Override
    public void setLock(Switch value) {
        enqueueCommand(lockSetRequest(value));
    }

    @Override
    public void setCompressor(CompressorMode mode) {
        // Queued in this order. Each protocol family overrides the builder it uses, and a null
        // builder is dropped.
        enqueueCommand(compressorModeRequest(mode));
        enqueueCommand(compressorLevelSetRequest(mode));
    }

    @Override
    public void setCompressorEnabled(Switch value) {
        enqueueCommand(compressorSetRequest(value));
    }

    @Override
    public void setEqBand(int band, GainStep gainStep) {
        // band is passed as given, 1-based, to both builders.
        enqueueCommand(eqBandRequest(band, gainStep));
        enqueueCommand(eqBandSetCommand(band, gainStep));
    }

    @Override
    public void setSm7Eq(EqPreset eqPreset) {
        enqueueCommand(eqSetCommand(eqPreset));
    }

    @Override
    public void setHpf(HpfMode hpf) {
        enqueueCommand(hpfSetCommand(hpf));
    }

    @Override
    public void setStereoMode(StereoMode mode) {
        enqueueCommand(stereoModeSetCommand(mode));
    }

    @Override
    public void setStereoWidth(StereoWidth mode) {
        enqueueCommand(stereoWidthSetCommand(mode));
    }

    @Override
    public void setStereoSwap(Switch value) {
        enqueueCommand(swapStereoSetCommand(value));
    }

    @Override
    public void setDimming(Switch value) {
        enqueueCommand(dimSetCommand(value));
    }

    @Override
    public void setMetering(Switch value) {
        enqueueCommand(meterSetCommand(value));
    }

    @Override
    public void setBoost(BoostLevel boost) {
        // If the protocol has no boost write, the builder returns null and the call does nothing.
        enqueueCommand(boostLevelRequest(boost));
    }

    /** No protocol has a de-esser write. */
    @Override
    public void setDeesser(Switch mode) {
    }

    // endregion
}
