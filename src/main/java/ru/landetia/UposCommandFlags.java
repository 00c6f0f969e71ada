/*
 * Bit flags that are combined with OR into a long flags word. Parameters starts with TlvResponse
 * and adds RemoteUi when screens are enabled.
 */
package ru.landetia;

/**
 * Битовые флаги UPOS
 */
public enum UposCommandFlags {
    TlvResponse(0x400L),
    /**
     * This flag is held in a long, so 0x80000000 stays a positive value instead of setting the int
     * sign bit.
     */
    RemoteUi(0x80000000L);

    private final long flagValue;

    UposCommandFlags(long flag) {
        this.flagValue = flag;
    }

    public long getFlagValue() {
        return this.flagValue;
    }
}
