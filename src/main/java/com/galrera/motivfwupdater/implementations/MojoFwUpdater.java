package com.galrera.motivfwupdater.implementations;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import dsp.host.UsbChannel;
import dsp.update.DspUpdateException;
import usb.hid.HidConnection;

/**
 * Sends a bootloader image (.cyacd) to the microphone over its HID reports. Each request is one
 * bootloader packet in one 64-byte report, and each but the last gets one reply packet:
 * <pre>
 * 0x01, command or status, data length (2 bytes, little-endian), data, checksum (2 bytes), 0x17
 * </pre>
 * The checksum is the two's complement of the 16-bit sum of the bytes before it. Status 0 is
 * success. Commands: 0x38 enter bootloader (data: the 6-byte key, if any), 0x37 send data (part
 * of a row), 0x39 program row (array id, row number as 2 bytes, the row's last data), 0x3B exit
 * bootloader (no reply). The image: a header line (silicon id, revision, checksum type) and one
 * line per row ":" array id (1 byte), row number (2), data length (2), data, checksum (1), in hex.
 */
public class MojoFwUpdater implements UsbChannel, HidConnection.ReportListener {
    private static final String TAG = "MojoFwUpdater";

    public static final int CMD_SEND_DATA = 0x37;
    public static final int CMD_ENTER_BOOTLOADER = 0x38;
    public static final int CMD_PROGRAM_ROW = 0x39;
    public static final int CMD_EXIT_BOOTLOADER = 0x3B;
    public static final int REPORT_SIZE = 64;
    public static final int MAX_DATA = REPORT_SIZE - 7;
    public static final long REPLY_TIMEOUT_MS = 5000;

    public HidConnection hidConnection = new HidConnection();
    public ConnectionListener listener;
    public final BlockingQueue<byte[]> replies = new ArrayBlockingQueue<>(16);

    @Override
    public void open(UsbManager manager, UsbDevice device) throws DspUpdateException {
        try {
            replies.clear();
            hidConnection.reportListener = this;
            hidConnection.open(manager, device);
        } catch (IOException e) {
            throw new DspUpdateException(e.getMessage(), -1);
        }
    }

    @Override
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void close() {
        hidConnection.close();
    }

    @Override
    public void onReport(byte[] data, int nBytes) {
        byte[] reply = new byte[nBytes];
        System.arraycopy(data, 0, reply, 0, nBytes);
        replies.offer(reply);
    }

    /**
     * Sends the image at path, entering the bootloader with key (none when null). Progress is
     * reported in image bytes sent.
     */
    @Override
    public void sendImage(String path, byte[] key) throws DspUpdateException {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String header = reader.readLine();
            if (header == null || header.trim().length() < 12) {
                throw new DspUpdateException("Invalid image header", -1);
            }
            request(CMD_ENTER_BOOTLOADER, key == null ? new byte[0] : key);
            int sent = 0;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                byte[] row = parseHex(line.substring(1));
                if (line.charAt(0) != ':' || row.length < 6) {
                    throw new DspUpdateException("Invalid image row", -1);
                }
                int length = ((row[3] & 0xff) << 8) | (row[4] & 0xff);
                if (row.length != length + 6) {
                    throw new DspUpdateException("Invalid image row length", -1);
                }
                int offset = 5;
                int last = 5 + length - (MAX_DATA - 3);
                while (offset < last) {
                    byte[] part = new byte[Math.min(MAX_DATA, 5 + length - offset)];
                    System.arraycopy(row, offset, part, 0, part.length);
                    request(CMD_SEND_DATA, part);
                    offset += part.length;
                }
                byte[] program = new byte[3 + (5 + length - offset)];
                program[0] = row[0];
                program[1] = row[2];
                program[2] = row[1];
                System.arraycopy(row, offset, program, 3, program.length - 3);
                request(CMD_PROGRAM_ROW, program);
                sent += length;
                if (listener != null) {
                    listener.onProgress(sent);
                }
            }
            hidConnection.write(packet(CMD_EXIT_BOOTLOADER, new byte[0]));
        } catch (IOException | NumberFormatException e) {
            throw new DspUpdateException(String.valueOf(e.getMessage()), -1);
        }
    }

    /**
     * Writes one packet and waits for its reply; a missing, malformed or unsuccessful reply
     * throws.
     */
    public final byte[] request(int command, byte[] data) throws DspUpdateException {
        replies.clear();
        if (hidConnection.write(packet(command, data)) < 0) {
            throw new DspUpdateException("USB write failed", -1);
        }
        byte[] reply;
        try {
            reply = replies.poll(REPLY_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new DspUpdateException("Interrupted", -1);
        }
        if (reply == null) {
            throw new DspUpdateException("No reply to command " + command, -1);
        }
        int length = reply.length >= 4 ? (reply[2] & 0xff) | ((reply[3] & 0xff) << 8) : -1;
        if (length < 0 || reply.length < length + 7 || (reply[0] & 0xff) != 0x01
                || (reply[length + 6] & 0xff) != 0x17) {
            throw new DspUpdateException("Malformed reply to command " + command, -1);
        }
        int sum = checksum(reply, length + 4);
        if ((reply[length + 4] & 0xff) != (sum & 0xff) || (reply[length + 5] & 0xff) != ((sum >> 8) & 0xff)) {
            throw new DspUpdateException("Reply checksum error", -1);
        }
        int status = reply[1] & 0xff;
        if (status != 0) {
            Log.w(TAG, "command " + command + " failed: status " + status);
            throw new DspUpdateException("Bootloader status " + status, status);
        }
        byte[] result = new byte[length];
        System.arraycopy(reply, 4, result, 0, length);
        return result;
    }

    public static byte[] packet(int command, byte[] data) {
        byte[] packet = new byte[data.length + 7];
        packet[0] = 0x01;
        packet[1] = (byte) command;
        packet[2] = (byte) data.length;
        packet[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, packet, 4, data.length);
        int sum = checksum(packet, data.length + 4);
        packet[data.length + 4] = (byte) sum;
        packet[data.length + 5] = (byte) (sum >> 8);
        packet[data.length + 6] = 0x17;
        return packet;
    }

    public static int checksum(byte[] bytes, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xff;
        }
        return (~sum + 1) & 0xffff;
    }

    public static byte[] parseHex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
