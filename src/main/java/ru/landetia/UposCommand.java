/*
 * Maps UPOS command identifiers to named constants. getCommand resolves a received byte by
 * scanning values() and throws when no identifier matches.
 */
package ru.landetia;

/**
 * Команды UPOS
 */
public enum UposCommand {
    Response((byte)0x00),
    GetReady((byte)0x50),
    Transaction((byte)0x6D),
    MasterCall((byte)0xA0),
    RunScreen((byte)0xC0);

    private final byte commandId;

    UposCommand(byte id) {
        this.commandId = id;
    }

    public byte getCommandId() {
        return commandId;
    }

    public static UposCommand getCommand(byte id) throws Exception {
        for (UposCommand item : UposCommand.values()) {
            if (id == item.getCommandId())
                return item;
        }
        // For a Byte argument, %02X prints the unsigned value. So a byte such as (byte)0xA0
        // appears as A0, not as a negative number.
        throw new Exception(String.format("Unallowable command: %02X", id));
    }
}
