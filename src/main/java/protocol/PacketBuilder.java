package protocol;

/**
 * Sync packets are 9 bytes: the command in byte 0, then a long value in bytes 1 to 8, most
 * significant byte first.
 */
public final class PacketBuilder {
    public static void setCommand(byte command, byte[] packet) {
        packet[0] = command;
    }

    public static void setValue(long value, byte[] packet) {
        for (int i = 8; i >= 1; i--) {
            packet[i] = (byte) value;
            value >>>= 8;
        }
    }
}
