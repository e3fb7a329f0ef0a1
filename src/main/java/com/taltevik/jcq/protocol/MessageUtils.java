/*
 * Writes a Message's messageId field through reflection instead of a setter, looking up the Field
 * handle once and caching it in a static; any failure is logged and swallowed, leaving the message
 * unchanged.
 */
package com.taltevik.jcq.protocol;

import java.lang.reflect.Field;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageUtils {
    private static final Logger logger = LoggerFactory.getLogger(MessageUtils.class);
    private static Field fieldOfMessageId;

    public static void internalSetMessageId(Message message, String messageId) {
        try {
            if (fieldOfMessageId == null) {
                // getDeclaredField finds the field only when Message itself declares it, not when
                // a superclass does; if the lookup fails, the handle stays null and the next call
                // tries again.
                fieldOfMessageId = Message.class.getDeclaredField("messageId");
                fieldOfMessageId.setAccessible(true);
                logger.info("Initialize reflection fieldOfMessageId.");
            }
            fieldOfMessageId.set(message, messageId);
        } catch (Exception e) {
            logger.error("internalSetMessageId hit error!", e);
        }
    }
}
