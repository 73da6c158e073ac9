// STAND-IN, not the real device: plays the USB microphone (vendor 0x14ED) with its DSP, which
// cannot be had here. It shows up in Robolectric's UsbManager device list with an audio-control,
// an audio-streaming and a HID interface, and answers each 64-byte HID command the way the app's
// decoders read it, keeping its settings as state (a set is echoed, a later get returns it).
// For a firmware update it takes the DSP script ("su sup", script lines, "pkgVersion fw dsp
// config", after which it reports the new versions) and the bootloader image packets.
// ShadowStandInConnection and ShadowStandInRequest carry the reports between it and the app.
package usbmic;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Parcelable;

import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInMicrophone {

    public static final int VENDOR_ID = 0x14ED;
    /** A product on the text protocol (key=value and DSP block replies). */
    public static final int TEXT_PRODUCT = 0x1011;
    /** A product on the text protocol with stereo blocks, entered with "su adm". */
    public static final int TEXT_STEREO_PRODUCT = 0x1012;
    /** A product on the register protocol (hex register reads and writes). */
    public static final int REGISTER_PRODUCT = 0x1002;

    public static final int REPORT_SIZE = 64;

    /** Stand-ins currently plugged in, by USB device name. */
    public static final Map<String, StandInMicrophone> attached = new ConcurrentHashMap<>();
    public static int nextAddress = 2;

    public final UsbDevice device;
    /** The audio input Android lists for the device while it is plugged in. */
    public final AudioDeviceInfo audioInput =
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build();
    public final int productId;
    public final int channels;
    /** Named values of the text protocol, and the registers or DSP blocks by number. */
    public final Map<String, String> values = new ConcurrentHashMap<>();
    public final Map<Integer, String> registers = new ConcurrentHashMap<>();
    /** Commands (first word) the stand-in leaves unanswered. */
    public final Set<String> silent = Collections.synchronizedSet(new HashSet<String>());
    /** Every command received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** The connection the app holds to the device, for the reports the device sends unasked. */
    public volatile ShadowStandInConnection connection;
    /** Every connection that has claimed the device's interface, closed or not. */
    public final Set<ShadowStandInConnection> links = ConcurrentHashMap.newKeySet();

    public StandInMicrophone(int vendorId, int productId, String productName, int channels) {
        this.productId = productId;
        this.channels = channels;
        this.device = buildDevice(vendorId, productId, productName);
        if (isRegisterProtocol()) {
            registers.put(0x1D, "00000000");
            registers.put(0x0B, "00800000007FF25900000DA7");
            registers.put(0x1F, "0080000000000000");
            registers.put(0x29, "0080000000002000");
            registers.put(0x2B, "00800000007FF25900000DA7");
            registers.put(0x23, "00800000FF04BD12007B58FB00FB42EEFF84A705");
            registers.put(0x24, "0080000000000000000000000000000000000000");
            registers.put(0x25, "0080000000000000000000000000000000000000");
            registers.put(0x26, "0080000000000000000000000000000000000000");
            registers.put(0x27, "00800000FFD8A1AA00181BB200275E56FFE7E44E");
            values.put("dspMode", "2");
        } else {
            values.put("dspVersion", "1.0.2");
            values.put("fwVersion", "2.1.0");
            values.put("pkgVersion", "2.1.0.3");
            values.put("serialNum", "00A1B2C3D4E5F607");
            values.put("interfaceId", "1.0.4");
            values.put("inputGain", "21.0");
            values.put("volume", "-3.0");
            values.put("lock", "off");
            values.put("micMute", "off");
            values.put("dspMode", "1");
            values.put("dimMode", "off");
            values.put("meterMode", "on");
            registers.put(0x19, "00000000");
            registers.put(0x1F, "00000000");
            if (productId == TEXT_STEREO_PRODUCT) {
                registers.put(0x22, "004026E7004026E7");
                for (int block = 0x13; block <= 0x17; block++) {
                    registers.put(block, "00000004");
                }
                registers.put(0x07, "00800000000000000000000000000000");
                registers.put(0x06, "00000005");
                registers.put(0x0A, "0080000000000000");
                registers.put(0x20, "00000004");
            } else {
                registers.put(0x22, "002026F3004026E7");
                registers.put(0x02, "0000000000800000");
                registers.put(0x03, "0000000000800000");
                registers.put(0x21, "009B292E");
                registers.put(0x31, "00000000");
            }
        }
    }

    public static StandInMicrophone textProtocol() {
        return new StandInMicrophone(VENDOR_ID, TEXT_PRODUCT, "Stand-in Mic T", 1);
    }

    public static StandInMicrophone registerProtocol() {
        return new StandInMicrophone(VENDOR_ID, REGISTER_PRODUCT, "Stand-in Mic R", 1);
    }

    public static StandInMicrophone stereoTextProtocol() {
        return new StandInMicrophone(VENDOR_ID, TEXT_STEREO_PRODUCT, "Stand-in Mic S", 2);
    }

    public boolean isRegisterProtocol() {
        return productId == 0x1000 || productId == 0x1002 || productId == 0x1003;
    }

    /**
     * Shows the device in the UsbManager's device list, with or without permission, and adds its
     * audio input, which tells the registered AudioDeviceCallbacks.
     */
    public void plugIn(Context context, boolean permission) {
        attached.put(device.getDeviceName(), this);
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Shadows.shadowOf(audioManager).addInputDevice(audioInput, true);
    }

    /**
     * Plays the user's answer to the app's permission request for this device (the shadow
     * ShadowStandInUsbManager must be in use); false when the app asked for none.
     */
    public boolean answerPermission(Context context, boolean granted) throws Exception {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        ShadowStandInUsbManager shadow = Shadow.extract(usbManager);
        return shadow.answer(context, device, granted);
    }

    public void unplug(Context context) {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).removeUsbDevice(device);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Shadows.shadowOf(audioManager).removeInputDevice(audioInput, true);
        attached.remove(device.getDeviceName());
    }

    /**
     * Plays a change made on the device itself (its own knob, or another app): the command is
     * applied as one the app sent, and its reply goes to the app unasked over the open connection.
     */
    public void changeOnDevice(String command) {
        ShadowStandInConnection link = connection;
        for (String line : reply(command)) {
            link.push(report(line));
        }
    }

    public static StandInMicrophone find(UsbDevice device) {
        return device == null ? null : attached.get(device.getDeviceName());
    }

    // region USB description

    public UsbDevice buildDevice(int vendorId, final int productId, String productName) {
        UsbInterface control = new UsbInterface(0, 0, "Audio Control", 1, 1, 0);
        control.setEndpoints(new Parcelable[0]);
        UsbInterface streaming = new UsbInterface(1, 0, "Audio Streaming", 1, 2, 0);
        streaming.setEndpoints(new Parcelable[]{new UsbEndpoint(0x83, 0x05, 192, 1)});
        UsbInterface hid = new UsbInterface(2, 0, "DSP Control", 3, 0, 0);
        hid.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, 0x03, REPORT_SIZE, 1),
                new UsbEndpoint(0x02, 0x03, REPORT_SIZE, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, "Stand-in", 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{control, streaming, hid});
        String name = "/dev/bus/usb/001/" + String.format("%03d", nextAddress++);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", productName, "1.0",
                new UsbConfiguration[]{configuration}, "SI" + productId, false, true, false, false, false)
                .build(new IUsbSerialReader.Default() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SI" + productId;
                    }
                });
    }

    /**
     * Device, configuration and interface descriptors; the audio-control interface carries an
     * input terminal whose byte 7 is the channel count.
     */
    public byte[] rawDescriptors() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bytes(out, 18, 1, 0x00, 0x02, 0, 0, 0, 64, VENDOR_ID & 0xFF, VENDOR_ID >> 8,
                productId & 0xFF, productId >> 8, 0, 1, 1, 2, 3, 1);
        bytes(out, 9, 2, 0, 0, 3, 1, 0, 0x80, 50);
        bytes(out, 9, 4, 0, 0, 0, 1, 1, 0, 0);
        bytes(out, 9, 0x24, 1, 0x00, 0x01, 30, 0, 1, 1);
        bytes(out, 12, 0x24, 2, 1, 0x01, 0x02, 0, channels, channels == 2 ? 3 : 0, 0, 0, 0);
        bytes(out, 9, 4, 1, 0, 1, 1, 2, 0, 0);
        bytes(out, 7, 5, 0x83, 0x05, 192, 0, 1);
        bytes(out, 9, 4, 2, 0, 2, 3, 0, 0, 0);
        bytes(out, 7, 5, 0x81, 0x03, REPORT_SIZE, 0, 1);
        bytes(out, 7, 5, 0x02, 0x03, REPORT_SIZE, 0, 1);
        return out.toByteArray();
    }

    public static void bytes(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value);
        }
    }

    // endregion

    // region Commands

    public static final Pattern GET_BLOCK = Pattern.compile("getBlock ([0-9A-Fa-f]+)");
    public static final Pattern SET_BLOCK = Pattern.compile("setBlock ([0-9A-Fa-f]+) (\\S+)");
    public static final Pattern READ_REGISTER = Pattern.compile("rd ([0-9A-Fa-f]+)");
    public static final Pattern WRITE_REGISTER = Pattern.compile("wr ([0-9A-Fa-f]+) (\\S+)");
    public static final Pattern MEMORY_DUMP = Pattern.compile("md ([0-9A-Fa-f]+) (\\d+)");
    public static final Pattern KEY_SET = Pattern.compile("(\\w+)=(.*)");
    public static final Pattern KEY_SWITCH = Pattern.compile("(\\w+) (on|off)");
    public static final Pattern NAMED_WRITE = Pattern.compile("(\\w+) (\\S+)");
    public static final Pattern PKG_VERSION = Pattern.compile("pkgVersion (\\S+) (\\S+) (\\S+)");

    /**
     * Reads one 64-byte command and returns its reply reports, none for a silenced command.
     */
    public List<byte[]> answer(byte[] report, int length) {
        if (length >= 7 && report[0] == 0x01) {
            return bootloaderPacket(report);
        }
        int end = 0;
        while (end < length && report[end] != 0) {
            end++;
        }
        String command = new String(report, 0, end, StandardCharsets.US_ASCII).trim();
        received.add(command);
        List<byte[]> reports = new ArrayList<>();
        if (command.isEmpty() || silent.contains(command.split(" ")[0])) {
            return reports;
        }
        for (String line : reply(command)) {
            reports.add(report(line));
        }
        return reports;
    }

    public List<String> reply(String command) {
        List<String> lines = new ArrayList<>();
        Matcher m;
        if (isRegisterProtocol()) {
            if ((m = READ_REGISTER.matcher(command)).matches()) {
                String value = registers.get(Integer.parseInt(m.group(1), 16));
                lines.add(value == null ? "Not valid" : "reg " + m.group(1) + " " + value);
            } else if ((m = WRITE_REGISTER.matcher(command)).matches()) {
                registers.put(Integer.parseInt(m.group(1), 16), m.group(2));
                lines.add("reg " + m.group(1) + " " + m.group(2));
            } else if ((m = MEMORY_DUMP.matcher(command)).matches()) {
                int address = Integer.parseInt(m.group(1), 16);
                lines.add("00 01 02 03 04 05 06 07 08 09 0A 0B 0C 0D 0E 0F");
                StringBuilder dump = new StringBuilder(String.format("%04X:", address));
                byte[] memory = address == 0x2180 ? new byte[]{0, 0, 1, 0, 0, 1} : new byte[]{0, 0, 1, 0, 1, 0x63};
                for (int i = 0; i < 16; i++) {
                    dump.append(String.format(" %02X", i < memory.length ? memory[i] : 0));
                }
                lines.add(dump.toString());
            } else if ((m = NAMED_WRITE.matcher(command)).matches() && values.containsKey(m.group(1))) {
                values.put(m.group(1), m.group(2));
                lines.add("OK");
            } else if (values.containsKey(command)) {
                lines.add(values.get(command));
            } else {
                lines.add("Not valid");
            }
            return lines;
        }
        if (command.equals("su adm") || command.equals("su sup")) {
            lines.add("su=" + command.substring(3));
        } else if ((m = PKG_VERSION.matcher(command)).matches()) {
            // the last command of a DSP update names the new firmware, DSP and config versions
            values.put("fwVersion", m.group(1));
            values.put("pkgVersion", m.group(1));
            values.put("dspVersion", m.group(2));
            lines.add(keyReply("pkgVersion"));
        } else if ((m = GET_BLOCK.matcher(command)).matches()) {
            String value = registers.get(Integer.parseInt(m.group(1), 16));
            lines.add(value == null ? "[Failed]" : "block " + m.group(1) + " " + value);
        } else if ((m = SET_BLOCK.matcher(command)).matches()) {
            registers.put(Integer.parseInt(m.group(1), 16), m.group(2));
            lines.add("block " + m.group(1) + " " + m.group(2));
        } else if ((m = KEY_SET.matcher(command)).matches() && values.containsKey(m.group(1))) {
            values.put(m.group(1), m.group(2));
            lines.add(keyReply(m.group(1)));
        } else if ((m = KEY_SWITCH.matcher(command)).matches() && values.containsKey(m.group(1))) {
            values.put(m.group(1), m.group(2));
            lines.add(keyReply(m.group(1)));
        } else if (values.containsKey(command)) {
            lines.add(keyReply(command));
        } else {
            lines.add("No such command: " + command);
        }
        return lines;
    }

    public String keyReply(String key) {
        String value = values.get(key);
        if (key.equals("inputGain") || key.equals("volume")) {
            return key + "=" + value + "dB";
        }
        return key + "=" + value;
    }

    public static byte[] report(String line) {
        byte[] report = new byte[REPORT_SIZE];
        byte[] text = line.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, report, 0, Math.min(text.length, REPORT_SIZE));
        return report;
    }

    // endregion

    // region Firmware image transfer (bootloader packets)

    /** Rows written by the image transfer, by row number. */
    public final Map<Integer, byte[]> flashRows = new ConcurrentHashMap<>();
    public final ByteArrayOutputStream rowData = new ByteArrayOutputStream();
    public boolean inBootloader;

    /**
     * Answers one bootloader packet (0x01, command, data length as 2 bytes little-endian, data,
     * checksum as 2 bytes, 0x17) with a packet carrying a status: 0 done, 2 unknown command or not
     * in the bootloader, 8 wrong checksum or framing. Enter (0x38) starts, send data (0x37) and
     * program row (0x39: array id, row number as 2 bytes, data) write a row, exit (0x3B) leaves
     * without a reply.
     */
    public List<byte[]> bootloaderPacket(byte[] report) {
        List<byte[]> reports = new ArrayList<>();
        int command = report[1] & 0xFF;
        int length = (report[2] & 0xFF) | ((report[3] & 0xFF) << 8);
        int status = 0;
        if (length + 7 > report.length || (report[length + 6] & 0xFF) != 0x17
                || checksum(report, length + 4) != ((report[length + 4] & 0xFF) | ((report[length + 5] & 0xFF) << 8))) {
            status = 8;
        } else if (command == 0x38) {
            inBootloader = true;
            rowData.reset();
        } else if (command == 0x3B) {
            inBootloader = false;
            return reports;
        } else if (!inBootloader || (command != 0x37 && command != 0x39) || (command == 0x39 && length < 3)) {
            status = 2;
        } else if (command == 0x37) {
            rowData.write(report, 4, length);
        } else {
            rowData.write(report, 7, length - 3);
            flashRows.put((report[5] & 0xFF) | ((report[6] & 0xFF) << 8), rowData.toByteArray());
            rowData.reset();
        }
        byte[] reply = new byte[REPORT_SIZE];
        reply[0] = 0x01;
        reply[1] = (byte) status;
        int sum = checksum(reply, 4);
        reply[4] = (byte) sum;
        reply[5] = (byte) (sum >> 8);
        reply[6] = 0x17;
        reports.add(reply);
        return reports;
    }

    public static int checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return (~sum + 1) & 0xFFFF;
    }

    // endregion
}
