/*
 * Maps the one-byte instruction codes Open, Read, Write and Close to constants. getInstruction
 * resolves a received byte to one of them and throws when the byte matches none.
 */
package ru.landetia;

/**
 * Device instructions
 */
public enum DeviceInstruction {
    Open((byte)'\1'),
    Read((byte)'\2'),
    Write((byte)'\3'),
    Close((byte)'\4');

    private final byte code;

    DeviceInstruction(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }

    /**
     * For example, byte 3 resolves to Write, while byte 0 or 5 reaches the exception below.
     */
    public static DeviceInstruction getInstruction(byte symbol) throws Exception {
        for (DeviceInstruction value : DeviceInstruction.values()) {
            if (symbol == value.getCode())
                return value;
        }
        throw new Exception(String.format("Unallowable instruction: %c", symbol));
    }

}
