/*
 * Turns one REST message header response into the flat values a stored message needs: sender and
 * recipient strings, subject, priority, dates, security identifiers and content flags. Callers set
 * the message with setMessage and then call the extract methods, which all read that one shared
 * message. One extractor can therefore be reused across messages by setting each in turn. Every
 * extractor tolerates a missing header, attribute or security section by returning a fixed default
 * such as an empty string, null, 0, false or priority 3. The message itself must have been set
 * first.
 */
package com.meltarix.portal.android.mail.mailsync.data;

import android.content.Context;
import android.text.TextUtils;

import com.meltarix.portal.android.mail.mailsync.R;
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse;

import java.util.List;

/**
 * A class that contains methods to extract message data from a
 * {@link RestMessageHeaderResponse} container.
 */
public class MessageDataExtractor {

    private static final String EMPTY_STRING = "";
    private static final int DEFAULT_PRIORITY = 3;

    private final Context context;
    /**
     * Mutable and shared by all extract methods; each extract call dereferences it, so setMessage
     * must come before them.
     */
    private RestMessageHeaderResponse message;

    public MessageDataExtractor(final Context context) {
        this.context = context;
    }


    public void setMessage(RestMessageHeaderResponse message) {
        this.message = message;
    }

    public String extractSender() {
        // Falls back to the localised no-sender text when there is no usable From value or when
        // its friendly form is null.
        String sender = context.getString(R.string.general_no_sender);
        Address senderAddress = getSenderAddress();
        if (senderAddress != null) {
            CharSequence friendlySender = senderAddress.toFriendly();
            if (friendlySender != null) {
                sender = friendlySender.toString();
            }
        }
        return sender;
    }

    public String extractFrom() {
        String noSender = context.getString(R.string.general_no_sender);
        Address senderAddress = getSenderAddress();
        // Unlike extractSender, this uses the address's full toString form instead of the friendly
        // form.
        return senderAddress != null ? senderAddress.toString() : noSender;
    }

    public String extractReplyTo() {
        // Only the first Reply-To entry is used; an empty or missing list gives an empty string.
        return message.getMailHeader() != null
            && message.getMailHeader().getReplyTo() != null
            && message.getMailHeader().getReplyTo().size() > 0
            ? new Address(message.getMailHeader().getReplyTo().get(0), null).toString()
            : EMPTY_STRING;
    }

    public String extractTo() {
        return message.getMailHeader() != null
            ? getStringifiedRecipients(message.getMailHeader().getTo()) : EMPTY_STRING;
    }

    public String extractCc() {
        return message.getMailHeader() != null
            ? getStringifiedRecipients(message.getMailHeader().getCc()) : EMPTY_STRING;
    }

    public String extractBcc() {
        return message.getMailHeader() != null
            ? getStringifiedRecipients(message.getMailHeader().getBcc()) : EMPTY_STRING;
    }

    public String extractSubject() {
        String subject;
        if (message.getMailHeader() != null && message.getMailHeader().getSubject() != null) {
            String trimmedSubject = message.getMailHeader().getSubject().trim();
            // Trims first, then caps at 512 characters. Math.min keeps substring in range for
            // shorter subjects, so a 600-character subject keeps its first 512 and a 20-character
            // one stays whole.
            subject = trimmedSubject.substring(0,
                    Math.min(512, trimmedSubject.length()));
        } else {
            subject = EMPTY_STRING;
        }
        return subject;
    }

    public int extractPriority() {
        return message.getMailHeader() != null && message.getMailHeader().getPriority() != null
            ? message.getMailHeader().getPriority() : DEFAULT_PRIORITY;
    }

    public boolean extractDispositionNotificationExpected() {
        // True only when both the deny URI and the submission URI are present; either one alone
        // gives false.
        return message.getDenyDispositionNotificationSubmissionUri() != null
            && message.getDispositionNotificationSubmissionUri() != null;
    }

    public String extractTrustedLogoId() {
        return message.getSecurity() != null
            ? message.getSecurity().getLogoId() : null;
    }

    public String extractTrustedCheckId() {
        return message.getSecurity() != null
            ? message.getSecurity().getCheckId() : null;
    }

    public String extractTrustedSenderInboxMailSealURI() {
        return message.getSecurity() != null
            ? message.getSecurity().getTrustedSenderInboxMailSealURI() : null;
    }

    public long extractSentDate() {
        return message.getMailHeader() != null && message.getMailHeader().getDate() != null
            ? message.getMailHeader().getDate() : 0;
    }

    public long extractInternalDate() {
        return message.getAttribute() != null && message.getAttribute().getInternalDate() != null
            ? message.getAttribute().getInternalDate() : 0;
    }

    public String extractPgpType() {
        return message.getAttribute() != null && message.getAttribute().getPgpType() != null
            ? message.getAttribute().getPgpType().getValue() : null;
    }

    public boolean extractHasHtmlPart() {
        // The null check on the Boolean must come before the last term, which unboxes it.
        return message.getAttribute() != null && message.getAttribute().getHasHtmlDisplayPart() != null
            && message.getAttribute().getHasHtmlDisplayPart();
    }

    public boolean extractHasDisplayParts() {
        return message.getAttribute() != null && message.getAttribute().getHasDisplayParts() != null
            && message.getAttribute().getHasDisplayParts();
    }

    private String getStringifiedRecipients(List<String> recipients) {
        if (recipients != null) {
            int size = recipients.size();
            Address[] addresses = new Address[size];
            for (int i = 0; i < size; i++) {
                addresses[i] = new Address(recipients.get(i), null);
            }
            // An empty list returns an empty string without calling Address.toString on a
            // zero-length array.
            return size > 0 ? Address.toString(addresses) : EMPTY_STRING;
        }
        return EMPTY_STRING;
    }

    private Address getSenderAddress() {
        // TextUtils.isEmpty treats both a null and an empty From as absent, giving null instead of
        // an Address.
        return message.getMailHeader() != null && !TextUtils.isEmpty(message.getMailHeader().getFrom())
                ? new Address(message.getMailHeader().getFrom(), null) : null;
    }
}
