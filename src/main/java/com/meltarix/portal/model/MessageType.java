package com.meltarix.portal.model;

/**
 * Kind of an entry in a mail list: a plain mail or one of the inbox ad kinds. The text is what the
 * mail table stores in account_data_type.
 */
public enum MessageType {
    /**
     * These texts are stored in the mail table. Changing one makes existing rows read back as
     * EMAIL.
     */
    EMAIL("email"),
    EMAIL_AD("email_ad"),
    CHROMETAB("chrometab"),
    EMAIL_NEWS("email_news"),
    LEADGEN("leadgen");

    private final String text;

    MessageType(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /**
     * Unknown or null texts are read as a plain mail.
     */
    public static MessageType fromString(String text) {
        for (MessageType type : values()) {
            // A null text never matches, so it falls through to EMAIL.
            if (type.text.equals(text)) {
                return type;
            }
        }
        return EMAIL;
    }
}
