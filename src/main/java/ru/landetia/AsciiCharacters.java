package ru.landetia;

/**
 * Ascii-characters
 */
public enum AsciiCharacters {
    stx((byte)'\2'), // открывающий тэг MSB-фрейма
    etx((byte)'\3'), // закрывающий тэг MSB-фрейма
    eot((byte)'\4'), // конец передачи
    ack((byte)'\6'), // подтверждение чётного фрейма
    bel((byte)'\7'), // подтверждение нечётного фрейма
    /**
     * Char escapes are octal, so '\25' is byte 0x15 and '\7' is byte 7.
     */
    nak((byte)'\25'), // ошибочное подтверждение
    sharp((byte)'#');

    private final byte value;

    AsciiCharacters(byte value) {
        this.value = value;
    }

    public byte getValue() {
        return value;
    }
}
