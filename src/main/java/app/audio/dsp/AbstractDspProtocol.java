/*
 * Builds text commands for a DSP device as byte arrays and parses the device's text replies.
 * Settings travel either as named keys, through encodeKeyGet and encodeKeySet, or as hex-numbered
 * registers, through encodeRegisterGet and encodeRegisterSet. Named replies are matched against
 * the static "key=value" patterns at the end of the class. Register replies are three
 * space-separated tokens whose middle token is the register number in hex. The is...Reply methods
 * let a caller route each reply to the matching decode method. Requests for package version,
 * serial number and interface id start a ten-second expiry timer; a matching decoded reply cancels
 * it, and if the timer fires first the stored value is cleared and a change callback runs.
 */
package app.audio.dsp;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base protocol for DSP devices that are queried with text commands and answer
 * either with "key=value" replies or with register values.
 */
public abstract class AbstractDspProtocol extends CommandProtocol
{
    @Override
    public AudioDeviceController.Switch decodeMuteResponse(String muteDecoded)
        throws ProtocolException
    {
        // matches() must cover the whole string, so "micMute=on" decodes to ON, while any extra
        // text, even a trailing newline, ends in the ProtocolException below.
        final Matcher m = micMutePattern.matcher(muteDecoded);
        if (m.matches())
        {
            return m.group(1).equals("on") ? AudioDeviceController.Switch.ON : AudioDeviceController.Switch.OFF;
        }

        throw new ProtocolException("decodeMuteResponse: response doesn't match pattern");
    }

    @Override
    public String decodePkgVersionResponse(String pkgVersionDecoded)
        throws ProtocolException
    {
        try
        {
            Matcher m = pkgVersionPattern.matcher(pkgVersionDecoded);
            if (m.matches())
            {
                // A valid reply has arrived, so the expiry timer is stopped before it can wipe the
                // package version.
                cancelPkgVersionTimer();
                return m.group(1);
            }
            throw new ProtocolException("decodePkgVersionResponse: response doesn't match pattern");
        }
        catch (Exception e)
        {
            // Any failure in the try block leaves as a ProtocolException carrying this method's
            // prefix, including the mismatch exception thrown just above.
            throw new ProtocolException("decodePkgVersionResponse: " + e.getMessage());
        }
    }

    @Override
    public String decodeSerialNumberResponse(String serialNumberDecoded)
        throws ProtocolException
    {
        try
        {
            Matcher m = serialNumberPattern.matcher(serialNumberDecoded);
            if (m.matches())
            {
                cancelSerialNumberTimer();
                return m.group(1);
            }

            throw new ProtocolException("decodeSerialNumberResponse: response doesn't match pattern");
        }
        catch (Exception e)
        {
            throw new ProtocolException("decodeSerialNumberResponse: " + e.getMessage());
        }
    }

    @Override
    public float decodeVolumeResponse(String volumeDecoded)
        throws ProtocolException
    {
        try
        {
            Matcher m = volumePattern.matcher(volumeDecoded);
            if (m.matches())
            {
                // For "volume=-12.5dB" the group is "-12.5" and the result is -12.5f. Text that
                // the pattern accepts but parseFloat rejects throws NumberFormatException, which
                // the catch below turns into a ProtocolException.
                return Float.parseFloat(m.group(1));
            }

            throw new ProtocolException("decodeVolumeResponse: response doesn't match pattern");
        }
        catch (Exception e)
        {
            throw new ProtocolException("decodeVolumeResponse: " + e.getMessage());
        }
    }

    @Override
    public Command compressorLevelRequest()
    {
        // Register 25 is sent as the unpadded lowercase hex "19", the same register that
        // isCompressorLevelReply and decodeCompressorLevel test for.
        return new Command(encodeRegisterGet(Integer.toHexString(25)), 200);
    }

    @Override
    public Command dspVersionRequest()
    {
        // A bare command name with no key encoding; the reply is recognised by dspVersionPattern.
        return new Command("dspVersion".getBytes(), 100);
    }

    @Override
    public Command fwVersionRequest()
    {
        return new Command("fwVersion".getBytes(), 100);
    }

    @Override
    public Command inputGainRequest()
    {
        return new Command(encodeKeyGet("inputGain"), 100);
    }

    @Override
    public Command interfaceIdRequest()
    {
        // The timer starts when the command is built. A second request while a timer is pending
        // does not restart it, so the ten seconds count from the first request.
        scheduleInterfaceIdExpiry();
        return new Command("interfaceId".getBytes(), 100);
    }

    @Override
    public boolean isCompressorLevelReply(String data)
    {
        try
        {
            // A register reply such as "x 19 00000002" splits into three tokens, and "19" parsed
            // as hex is 25.
            final String[] entries = data.split(" ");
            if (entries.length == 3 && Integer.parseInt(entries[1], 16) == 0x19)
            {
                return true;
            }
        }
        catch (NumberFormatException ex)
        {
            // do nothing
        }

        // A middle token that is not hex lands here through the catch, so such replies count as
        // not matching.
        return false;
    }

    @Override
    public Command limiterStateRequest()
    {
        // Register 31 is 0x1f, the register that isLimiterReply checks for.
        return new Command(encodeRegisterGet(Integer.toHexString(31)), 100);
    }

    @Override
    public Command lockRequest()
    {
        return new Command(encodeKeyGet("lock"), 100);
    }

    @Override
    public Command monitorMixRequest()
    {
        // 0x22 (34) becomes the string "22"; isMonitorMixReply and decodeMonitorMixResponse test
        // the same register.
        return new Command(encodeRegisterGet(Integer.toHexString(0x22)), 100);
    }

    @Override
    public Command pkgVersionRequest()
    {
        schedulePkgVersionExpiry();
        return new Command("pkgVersion".getBytes(), 100);
    }

    @Override
    public boolean isDspVersionReply(String data)
    {
        return dspVersionPattern.matcher(data).matches();
    }

    @Override
    public Command serialNumberRequest()
    {
        scheduleSerialNumberExpiry();
        return new Command("serialNum".getBytes(), 100);
    }

    @Override
    public boolean isFwVersionReply(String data)
    {
        return fwVersionPattern.matcher(data).matches();
    }

    @Override
    public boolean isInputGainReply(String data)
    {
        return inputGainPattern.matcher(data).matches();
    }

    @Override
    public float getMinGain()
    {
        return 0;
    }

    @Override
    public boolean isEnabled(AudioDeviceController.Parameter p)
    {
        // supported parameters, by ordinal
        switch (p.ordinal())
        {
            case 0:
            case 1:
            case 2:
            case 4:
            case 6:
            case 12:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 27:
                return true;
            default:
                return supportsFeature(p);
        }
    }

    @Override
    public Command gainSetRequest(float newValue)
    {
        // Clamps to the 0 to 36 dB range that getMinGain and getGainMax report.
        if (newValue < 0.0F)
        {
            newValue = 0.0F;
        }
        if (newValue > 36.0F)
        {
            newValue = 36.0F;
        }

        // round to the 1.5 dB step size
        newValue = (Math.round(newValue / 1.5F) * 1.5F);

        // Locale.US keeps "." as the decimal separator that inputGainPattern expects. Example:
        // 10.0 gives 10.0/1.5 = 6.67, which rounds to 7, times 1.5 is 10.5, sent as "10.5".
        final String value = String.format(Locale.US, "%.1f", newValue);
        return new Command(encodeKeySet("inputGain", value), 100);
    }

    @Override
    public Command compressorModeRequest(AudioDeviceController.CompressorMode mode)
    {
        // The mode's ordinal indexes compressorLevelCodes, so it must be below 4. Ordinal 2, for
        // example, writes "00000002" to register 25.
        return new Command(encodeRegisterSet(Integer.toHexString(25), compressorLevelCodes[mode.ordinal()]), 100);
    }

    @Override
    public boolean isInterfaceIdReply(String data)
    {
        return interfaceIdPattern.matcher(data).matches();
    }

    @Override
    public Command volumeSetRequest(float newValue)
    {
        // Clamps to the -60 to 6 dB range of getVolumeMin and getVolumeMax, then rounds to whole
        // dB. For example, -12.4 is sent as "-12.0" and 7.3 as "6.0".
        newValue = Math.min(6.0F, newValue);
        newValue = Math.max(-60.0F, newValue);

        // round to the 1 dB step size
        newValue = (Math.round(newValue / 1.0F) * 1.0F);

        final String value = String.format(Locale.US, "%.1f", newValue);
        return new Command(encodeKeySet("volume", value), 100);
    }

    @Override
    public Command volumeRequest()
    {
        return new Command(encodeKeyGet("volume"), 100);
    }

    @Override
    public boolean isLimiterReply(String data)
    {
        try
        {
            final String[] entries = data.split(" ");
            // Same test as isCompressorLevelReply, but for register 0x1f (31), the register that
            // limiterStateRequest and limiterSetRequest use.
            if (entries.length == 3 && Integer.parseInt(entries[1], 16) == 0x1f)
            {
                return true;
            }
        }
        catch (NumberFormatException ex)
        {
            // do nothing
        }

        return false;
    }

    @Override
    public float getGainMax()
    {
        return 36.0F;
    }

    @Override
    public boolean isLockReply(String data)
    {
        return lockPattern.matcher(data).matches();
    }

    public abstract String[] getMonitorMixLevels();

    @Override
    public Command monitorMixSetRequest(int newValue)
    {
        String[] values = getMonitorMixLevels();
        // newValue runs from 0 to 100 across the level array. With five levels, 60 gives round(4 *
        // 0.6) = round(2.4) = 2, so values[2] is written.
        final int nSteps = Math.round((values.length - 1) * (float) newValue/100);
        final String level = values[nSteps];

        return new Command(encodeRegisterSet(Integer.toHexString(0x22), level), 100);
    }

    @Override
    public boolean isMonitorMixReply(String data)
    {
        try
        {
            final String[] entries = data.split(" ");
            // Register 0x22, the monitor mix register used by monitorMixRequest and
            // monitorMixSetRequest.
            if (entries.length == 3 && Integer.parseInt(entries[1], 16) == 0x22)
            {
                return true;
            }
        }
        catch (NumberFormatException ex)
        {
            // do nothing
        }

        return false;
    }

    @Override
    public boolean isMuteReply(String data)
    {
        return micMutePattern.matcher(data).matches();
    }

    @Override
    public Command limiterSetRequest(AudioDeviceController.Switch newValue)
    {
        // Eight-digit hex strings, the same forms that decodeLimiterState compares against.
        final String value = (newValue == AudioDeviceController.Switch.ON) ? "00000001" : "00000000";
        return new Command(encodeRegisterSet(Integer.toHexString(31), value), 100);
    }

    @Override
    public boolean isPkgVersionReply(String data)
    {
        return pkgVersionPattern.matcher(data).matches();
    }

    @Override
    public Command lockSetRequest(AudioDeviceController.Switch lock)
    {
        final String value = lock == AudioDeviceController.Switch.ON ? "on" : "off";
        // Sent as plain text "lock on" or "lock off" rather than through encodeKeySet; the reply
        // is recognised by lockPattern as "lock=on" or "lock=off".
        return new Command(String.format("%s %s", "lock", value).getBytes(), 100);
    }

    @Override
    public void clearTimers()
    {
        // Clears the parent's timers first, then the three expiry timers owned here.
        super.clearTimers();
        cancelPkgVersionTimer();
        cancelSerialNumberTimer();
        cancelInterfaceIdTimer();
    }

    @Override
    public boolean isSerialNumberReply(String data)
    {
        return serialNumberPattern.matcher(data).matches();
    }

    @Override
    public float getVolumeMax()
    {
        return 6.0F;
    }

    @Override
    public AudioDeviceController.CompressorMode decodeCompressorLevel(String data)
        throws ProtocolException
    {
        final String[] entries = data.split(" ");
        // An unknown register or code ends in the ProtocolException below; a non-hex middle token
        // makes Integer.parseInt throw NumberFormatException instead, because nothing here catches
        // it.
        if (entries.length == 3 && Integer.parseInt(entries[1], 16) == 0x19)
        {
            AudioDeviceController.CompressorMode mode = null;
            final String value = entries[2];
            for (int i = 0; i < compressorLevelCodes.length; i++)
            {
                if (compressorLevelCodes[i].equals(value))
                {
                    // Code index i maps back to CompressorMode ordinal i, the inverse of
                    // compressorModeRequest.
                    mode = AudioDeviceController.CompressorMode.values()[i];
                    break;
                }
            }
            if (mode != null)
            {
                return mode;
            }
        }

        throw new ProtocolException("decodeCompressorLevelResponse(): invalid response: '" + data + "'");
    }

    @Override
    public Command muteSetRequest(AudioDeviceController.Switch newValue)
    {
        final String value = (newValue == AudioDeviceController.Switch.ON) ? "on" : "off";
        return new Command(String.format("%s %s", "micMute", value).getBytes(), 100);
    }

    public final synchronized void cancelInterfaceIdTimer()
    {
        // This method is synchronized with the schedule methods so the null check and the reset
        // cannot interleave with scheduling. It does nothing when no timer is pending.
        if (interfaceIdTimer != null)
        {
            interfaceIdTimer.cancel();
            interfaceIdTimer = null;
        }
    }

    @Override
    public boolean isVolumeReply(String data)
    {
        return volumePattern.matcher(data).matches();
    }

    public final synchronized void cancelSerialNumberTimer()
    {
        if (serialNumberTimer != null)
        {
            serialNumberTimer.cancel();
            serialNumberTimer = null;
        }
    }

    @Override
    public String parseDspVersion(String dspVersionDecoded)
        throws ProtocolException
    {
        try
        {
            // The DSP version has no expiry timer, so a match only extracts the group.
            Matcher m = dspVersionPattern.matcher(dspVersionDecoded);
            if (m.matches())
            {
                return m.group(1);
            }
            
            throw new ProtocolException("response doesn't match pattern: " + dspVersionDecoded);
        }
        catch (Exception e)
        {
            throw new ProtocolException("decodeDspVersionResponse: " + e.getMessage());
        }
    }

    public final synchronized void cancelPkgVersionTimer()
    {
        if (pkgVersionTimer != null)
        {
            pkgVersionTimer.cancel();
            pkgVersionTimer = null;
        }
    }

    @Override
    public float getVolumeMin()
    {
        return -60.0F;
    }

    @Override
    public String decodeFwVersionResponse(String fwVersionDecoded)
        throws ProtocolException
    {
        try
        {
            Matcher m = fwVersionPattern.matcher(fwVersionDecoded);
            if (m.matches())
            {
                return m.group(1);
            }

            throw new ProtocolException("response doesn't match pattern: " + fwVersionDecoded);
        }
        catch (Exception e)
        {
            throw new ProtocolException("decodeFwVersionResponse: " + e.getMessage());
        }
    }

    public final synchronized void scheduleInterfaceIdExpiry()
    {
        if (interfaceIdTimer == null)
        {
            // Each expiry gets its own Timer, and cancel() on it also ends its background thread.
            interfaceIdTimer = new Timer();
            // clear the interface id if no reply arrives in time
            interfaceIdTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Runs on the timer's thread. Resetting the field first lets the next
                    // interfaceIdRequest schedule a new timer.
                    interfaceIdTimer = null;
                    interfaceId = "";
                    // The stored id is already empty when the callback runs, so listeners see the
                    // cleared value.
                    onInterfaceIdChanged();
                }
            }, 10000L);
        }
    }

    @Override
    public float decodeGainResponse(String gainDecoded)
        throws ProtocolException
    {
        try
        {
            Matcher m = inputGainPattern.matcher(gainDecoded);
            if (m.matches())
            {
                // "inputGain=10.5dB" yields 10.5f. The pattern has no minus sign, so negative gain
                // replies never match.
                return Float.parseFloat(m.group(1));
            }

            throw new ProtocolException("decodeGainResponse: response doesn't match pattern");
        }
        catch (Exception e)
        {
            throw new ProtocolException("decodeGainResponse: " + e.getMessage());
        }
    }

    public final synchronized void schedulePkgVersionExpiry()
    {
        if (pkgVersionTimer == null)
        {
            pkgVersionTimer = new Timer();
            // clear the package version if no reply arrives in time
            pkgVersionTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Same expiry sequence as the interface id: the field is reset, the stored
                    // value is emptied, then the change callback runs.
                    pkgVersionTimer = null;
                    pkgVersion = "";
                    onPkgVersionChanged();
                }
            }, 10000L);
        }
    }

    public final synchronized void scheduleSerialNumberExpiry()
    {
        if (serialNumberTimer == null)
        {
            serialNumberTimer = new Timer();
            // clear the serial number if no reply arrives in time
            serialNumberTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    // Resets the timer field so a later serialNumberRequest can schedule again,
                    // then empties the serial number and notifies.
                    serialNumberTimer = null;
                    serialNumber = "";
                    onSerialNumberChanged();
                }
            }, 10000L);
        }
    }

    /**
     * Extracts the interface id (three dot-separated numbers) from a reply
     * and stops the interface id expiry timer.
     */
    @Override
    public String decodeInterfaceIdResponse(String interfaceIdDecoded)
        throws ProtocolException
    {
        try
        {
            Matcher m = interfaceIdPattern.matcher(interfaceIdDecoded);
            if (m.matches())
            {
                cancelInterfaceIdTimer();

                return m.group(1);
            }
            throw new ProtocolException("decodeInterfaceIdResponse: response doesn't match pattern");
        }
        catch (Exception e)
        {
            throw new ProtocolException("decodeInterfaceIdResponse: " + e.getMessage());
        }
    }

    @Override
    public AudioDeviceController.Switch decodeLimiterState(String limiterDecoded)
        throws ProtocolException
    {
        // NUL padding becomes spaces, and split drops the trailing empty tokens they leave. For
        // example, "x 1f 00000001\0\0" yields ["x", "1f", "00000001"], so the last token is the
        // value.
        final String[] s = limiterDecoded.replace('\0', ' ').split(" ");
        final String last = s[s.length-1];
        if ("00000001".equals(last))
        {
            return AudioDeviceController.Switch.ON;
        }
        if ("00000000".equals(last))
        {
            return AudioDeviceController.Switch.OFF;
        }

        throw new ProtocolException("decodeLimiterResponse: invalid response '" + limiterDecoded + "'");
    }

    @Override
    public AudioDeviceController.Switch decodeLockResponse(String lockDecoded)
        throws ProtocolException
    {
        final Matcher m = lockPattern.matcher(lockDecoded);
        if (m.matches())
        {
            return m.group(1).equals("on") ? AudioDeviceController.Switch.ON : AudioDeviceController.Switch.OFF;
        }

        throw new ProtocolException("decodeLockResponse: response doesn't match pattern");
    }

    @Override
    public int decodeMonitorMixResponse(String data)
        throws ProtocolException
    {
        final String[] entries = data.split(" ");
        String[] values = getMonitorMixLevels();
        // Only three-token replies for register 0x22 are decoded; the level token is trimmed and
        // compared without regard to case.
        if (entries.length == 3 && Integer.parseInt(entries[1], 16) == 0x22)
        {
            String value = entries[2].trim();
            for (int i = 0; i < values.length; i++)
            {
                if (value.equalsIgnoreCase(values[i]))
                {
                    // The inverse of monitorMixSetRequest. With five levels, index 2 gives
                    // round(25 * 2) = 50, so a set of 60 reads back as 50.
                    return Math.round((100f/(values.length - 1))*i);
                }
            }
        }

        throw new ProtocolException("decodeMonitorMixResponse(): invalid response: '" + data + "'");
    }

    public static final Pattern micMutePattern = Pattern.compile("micMute=(on|off)");
    public static final Pattern lockPattern = Pattern.compile("lock=(on|off)");
    /**
     * The captured version can end in an optional "*", which stays in the value that
     * decodePkgVersionResponse returns.
     */
    public static final Pattern pkgVersionPattern = Pattern.compile("pkgVersion=([\\d|.]*\\*?)");
    public static final Pattern dspVersionPattern = Pattern.compile("dspVersion=([\\d|.]*)");
    public static final Pattern fwVersionPattern = Pattern.compile("fwVersion=([\\d|.]*)");
    /**
     * Exactly 16 uppercase hex digits; lowercase digits or any other length do not match.
     */
    public static final Pattern serialNumberPattern = Pattern.compile("serialNum=([0-9A-F]{16}$)");
    public static final Pattern interfaceIdPattern = Pattern.compile("interfaceId=([\\d]+[.][\\d]+[.][\\d]+)");
    /**
     * Indexed by CompressorMode ordinal when encoding, and searched to recover the ordinal when
     * decoding.
     */
    public static final String[] compressorLevelCodes = new String[] {"00000000", "00000001", "00000002", "00000003"};
    public static final Pattern inputGainPattern = Pattern.compile("inputGain=([0-9|.]*)dB");
    /**
     * Unlike inputGainPattern, this pattern allows a leading minus, because volume runs down to
     * -60 dB.
     */
    public static final Pattern volumePattern = Pattern.compile("volume=(-?[0-9|.]*)dB");
    /**
     * Each timer field is null while no expiry is pending. It is set by its schedule method and
     * cleared by its cancel method or when the task fires.
     */
    public Timer pkgVersionTimer;
    public Timer serialNumberTimer;
    public Timer interfaceIdTimer;
}
