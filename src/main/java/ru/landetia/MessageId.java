/*
 * Keeps a message number within 1 to 999999. The constructor and both getters fold any
 * out-of-range value back to 1.
 */
package ru.landetia;

/**
 * Класс для << Message ID >>
 */
public class MessageId {

    private static final long maxMsgId = 1000000L;
    private static final long minMsgId = 1L;

    private long messageId;

    public MessageId(long msgId) {
        // For example, 1234567 becomes 234567. An input of 1000000 gives 0 and a negative input
        // gives a negative remainder, and both are then replaced by 1.
        messageId = msgId % maxMsgId;
        if ((messageId < minMsgId) || (messageId >= maxMsgId)) {
            messageId = minMsgId;
        }
    }

    public long getMessageId() {
        if ((messageId < minMsgId) || (messageId >= maxMsgId)) {
            messageId = minMsgId;
        }
        return messageId;
    }

    /**
     * Advancing past 999999 gives 1000000, which wraps to 1.
     */
    public long getNextMesageId() {
        messageId++;
        if ((messageId < minMsgId) || (messageId >= maxMsgId)) {
            messageId = minMsgId;
        }
        return messageId;
    }
}
