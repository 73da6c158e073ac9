/*
 * Backend whose firmware and DSP version steps set fixed version strings, signal readiness at
 * once, and return null rather than a Command.
 */
package app.audio.dsp;

public class LegacyDevice extends DspParamCodec {
    @Override
    public CommandProtocol.Command initFirmwareVersion() {
        this.firmwareVersion = "1.0.0.1";
        onFirmwareVersionReady();
        return null;
    }

    @Override
    public CommandProtocol.Command initDspVersion() {
        this.dspVersion = "1.0.3.0";
        onDspVersionReady();
        return null;
    }
}
