/*
 * The single RunScreen result, sent as four bytes, least significant first.
 */
package ru.landetia;

public enum UposRunScreenResult {
    Continue(8201);

    private final long result;

    UposRunScreenResult(long iResult) {
        result = iResult;
    }

    public byte[] getResultMsb() {
        return UposUtils.convertLongMsb(result);
    }
}
