/*
 * Lists the supported operations, each with the numeric id sent to the terminal and a parameter
 * count.
 */
package ru.landetia;

public enum UposOperation {
    Purchase("1", 2),
    Cash("2", 2),
    Refund("3", 2),
    Settlement("7", 1),
    Reversal("13", 1),
    PurchaseWithCashback("61", 3);

    private final String operationId;
    private final int parametersNum;

    UposOperation(String iOperationId, int iParamNum) {
        operationId = iOperationId;
        parametersNum = iParamNum;
    }

    public String getOperationId() {
        return operationId;
    }

    public int getParametersNum() {
        return parametersNum;
    }

    /**
     * Accepts either the constant name or the id string, so "Refund" and "3" both give Refund;
     * anything else throws.
     */
    public static UposOperation getUposOperation(String id) throws Exception {
        for (UposOperation operId: values()) {
            if (operId.name().equals(id) || operId.operationId.equals(id))
                return operId;
        }
        throw new Exception("Unknown operation");
    }

}
