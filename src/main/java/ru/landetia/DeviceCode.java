/*
 * Maps one-byte device codes to named constants. getDeviceCode turns a received byte into its
 * constant by scanning values() in declaration order and throws if no code matches.
 */
package ru.landetia;

/**
 * Device codes
 */
public enum DeviceCode {
    NotUsed((byte)'\0'),
    Printer((byte)'\3'),
    Lan((byte)'\31'),
    Beeper((byte)' '),
    PingInfo((byte)'\'' ),     //Ping from IP
    RebootNotification((byte)')'), //Reboot notification
    WaitTimer((byte)'-');      //Wait timer

    private final byte code;

    DeviceCode(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * A linear scan is used because there are only a few constants; the first constant with an
     * equal code wins.
     */
    public static DeviceCode getDeviceCode(byte symbol) throws Exception {
        for (DeviceCode value : DeviceCode.values()) {
            if (symbol == value.getCode())
                return value;
        }
        // The unmatched byte is formatted with %c, so the message shows it as a character rather
        // than a number.
        throw new Exception(String.format("Unallowable device code: %c", symbol));
    }
}
