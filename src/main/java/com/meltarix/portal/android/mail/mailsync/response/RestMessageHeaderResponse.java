/*
 * Holds one mail header record from the mail sync REST API, with Jackson annotations steering how
 * JSON fields bind to it. The outer object owns four nested parts (header, attribute, attachments
 * and security), and its convenience checks read through them, returning false when the nested
 * object they need is null. MessageAttribute.setProperties turns a JSON string embedded in a
 * properties map into a Properties object of promotion images and discount offers.
 * MessageAttachments drops PGP-encrypted parts as the list is set. Properties compares and hashes
 * its two lists without regard to element order.
 */
package com.meltarix.portal.android.mail.mailsync.response;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import timber.log.Timber;

public class RestMessageHeaderResponse {
    /**
     * Integer priority levels on the same scale as MessageHeader.priority, with HIGH at 1, NORMAL
     * at 3 and LOW at 5.
     */
    public static final int MAIL_PRIORITY_HIGH = 1;
    public static final int MAIL_PRIORITY_NORMAL = 3;
    public static final int MAIL_PRIORITY_LOW = 5;

    /**
     * Key in the raw properties map whose value is a JSON array string of promotion objects; its
     * presence alone sets isSchemaOrgEmail.
     */
    private static final String PROMOTION_KEY = "@SI-PROMOTION-DATA";
    /**
     * Substituted for every character FILTERED_PATTERN matches in setProperties.
     */
    private static final String REPLACEMENT = "";
    // Matches everything outside printable ASCII
    private static final Pattern FILTERED_PATTERN = Pattern.compile("[^\\x20-\\x7E]", Pattern.CASE_INSENSITIVE);

    /**
     * Kept exactly as set; getMailURI passes it through MailUriHelper.ensureDoubleBackPath on
     * every read, not on write.
     */
    private String mailURI;
    private String mailBodyURI;
    private String denyDispositionNotificationSubmissionUri;
    private String dispositionNotificationSubmissionUri;

    /**
     * Any of these four may be null, so every derived check below tests the relevant part for null
     * before using it.
     */
    private MessageHeader mailHeader;
    private MessageAttribute attribute;
    private MessageAttachments attachments;
    private MessageSecurity security;

    /**
     * True only for a non-null, non-empty list. Because setAttachment already filtered out
     * PGP-encrypted parts, a message whose only attachment was application/pgp-encrypted reports
     * false here.
     */
    public boolean hasAttachments() {
        return attachments != null && attachments.getAttachment() != null && !attachments.getAttachment().isEmpty();
    }

    /**
     * Scans in list order and returns at the first attachment whose inline flag is false; without
     * attachments it returns false without looping.
     */
    public boolean hasNonInlineAttachments() {
        if (hasAttachments()) {
            for (MessageAttachment attachment : attachments.getAttachment()) {
                if (!attachment.getInline()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This and the next three checks short-circuit to false when attribute is null and otherwise
     * return the stored flag.
     */
    public boolean isSeen() {
        return attribute != null && attribute.getRead();
    }

    public boolean isForwarded() {
        return attribute != null && attribute.getForwarded();
    }

    public boolean isReplied() {
        return attribute != null && attribute.getReplied();
    }

    public boolean isFlagged() {
        return attribute != null && attribute.getFlagged();
    }

    /**
     * Also guards a null newsletter value, so a missing field yields false rather than being
     * unboxed.
     */
    public boolean isNewsletter() {
        return attribute != null && attribute.isNewsletter() != null && attribute.isNewsletter();
    }

    public boolean isOneClickNewsletterUnsubscription() {
        return attribute != null &&
            attribute.isOneClickNewsletterUnsubscription() != null &&
            attribute.isOneClickNewsletterUnsubscription();
    }

    /**
     * Returns null both when attribute is missing and when it carries no URI.
     */
    public String getNewsletterUnsubscribeUri() {
        return (attribute != null && attribute.getNewsletterUnsubscribeUri() != null ?
            attribute.getNewsletterUnsubscribeUri() : null);
    }

    /**
     * Tag matching uses List.contains, so the tag string must equal the SmartInboxTag value
     * exactly; the same holds for the social-media and dating checks below.
     */
    public boolean isImportantMail() {
        return attribute != null && attribute.getTags() != null && attribute.getTags().contains(SmartInboxTag.IMPORTANT.getValue());
    }

    public boolean isSocialMediaMail() {
        return attribute != null && attribute.getTags() != null && attribute.getTags().contains(SmartInboxTag.SOCIAL_MEDIA.getValue());
    }

    public boolean isDatingMail() {
        return attribute != null && attribute.getTags() != null && attribute.getTags().contains(SmartInboxTag.DATING.getValue());
    }

    public boolean isShopping() {
        return attribute != null && attribute.getShoppingTag() != null && attribute.getShoppingTag();
    }

    /**
     * Needs the trusted flag to be true and both seal URIs to be present; brand URIs are not
     * consulted. Example: senderTrusted true with a null inbox seal URI gives false.
     */
    public boolean isTrustedSender() {
        return security != null && security.getSenderTrusted() != null && security.getSenderTrusted() &&
                security.getTrustedSenderOpenMailSealURI() != null && security.getTrustedSenderInboxMailSealURI() != null;
    }

    public void setMailURI(String mailURI) {
        this.mailURI = mailURI;
    }

    public void setMailBodyURI(String mailBodyURI) {
        this.mailBodyURI = mailBodyURI;
    }

    public String getMailURI() {
        return MailUriHelper.ensureDoubleBackPath(mailURI);
    }

    public String getMailBodyURI() {
        return mailBodyURI;
    }

    public String getDispositionNotificationSubmissionUri() {
        return dispositionNotificationSubmissionUri;
    }

    public String getDenyDispositionNotificationSubmissionUri() {
        return denyDispositionNotificationSubmissionUri;
    }

    public MessageHeader getMailHeader() {
        return mailHeader;
    }

    public MessageAttribute getAttribute() {
        return attribute;
    }

    public MessageAttachments getAttachments() {
        return attachments;
    }

    public MessageSecurity getSecurity() {
        return security;
    }

    public void setAttribute(MessageAttribute attribute) {
        this.attribute = attribute;
    }

    public void setAttachments(MessageAttachments attachments) {
        this.attachments = attachments;
    }

    public void setSecurity(MessageSecurity security) {
        this.security = security;
    }

    /**
     * Sender-trust data; every field starts as null and the boxed Boolean fields stay nullable,
     * which isTrustedSender allows for.
     */
    public static class MessageSecurity {
        Boolean senderTrusted;
        String trustedSenderOpenMailSealURI;
        String trustedSenderInboxMailSealURI;
        String trustedSenderOpenMailBrandURI;
        String trustedSenderInboxMailBrandURI;
        String checkId;
        String logoId;
        Boolean brandLogo;

        public Boolean getSenderTrusted() {
            return senderTrusted;
        }

        public String getTrustedSenderOpenMailSealURI() {
            return trustedSenderOpenMailSealURI;
        }

        public String getTrustedSenderInboxMailSealURI() {
            return trustedSenderInboxMailSealURI;
        }

        public String getTrustedSenderOpenMailBrandURI() {
            return trustedSenderOpenMailBrandURI;
        }

        public String getTrustedSenderInboxMailBrandURI() {
            return trustedSenderInboxMailBrandURI;
        }

        public String getLogoId() {
            return logoId;
        }

        public String getCheckId() {
            return checkId;
        }

        public Boolean getBrandLogo() {
            return brandLogo;
        }

        public void setTrustedSenderInboxMailSealURI(String trustedSenderInboxMailSealURI) {
            this.trustedSenderInboxMailSealURI = trustedSenderInboxMailSealURI;
        }

        public void setTrustedSenderInboxMailBrandURI(String trustedSenderInboxMailBrandURI) {
            this.trustedSenderInboxMailBrandURI = trustedSenderInboxMailBrandURI;
        }

        public void setLogoId(String logoId) {
            this.logoId = logoId;
        }

        public void setCheckId(String checkId) {
            this.checkId = checkId;
        }

        public void setBrandLogo(Boolean brandLogo) {
            this.brandLogo = brandLogo;
        }
    }

    /**
     * Address and metadata fields of the message; date is a Long and priority an Integer, both
     * null until set.
     */
    public static class MessageHeader {
        String subject;
        Long date;
        String from;
        List<String> cc;
        List<String> bcc;
        List<String> to;
        List<String> replyTo;
        Integer priority;

        /**
         * String form of replyTo: a non-empty value becomes a one-element list, e.g. "a@x" gives
         * ["a@x"]; a null or empty string leaves the field as it was.
         */
        @JsonSetter("replyTo")
        public void  setReplyTo(String replyTo) {
            if(!TextUtils.isEmpty(replyTo)) {
                this.replyTo = new ArrayList<>();
                this.replyTo.add(replyTo);
            }
        }

        /**
         * List form of replyTo: stored as given, so null or an empty list replaces any earlier
         * value.
         */
        @JsonSetter("replyTo")
        public void  setReplyTo(List<String> replyTo) {
            this.replyTo = replyTo;
        }

        public String getSubject() {
            return subject;
        }

        public Long getDate() {
            return date;
        }

        public String getFrom() {
            return from;
        }

        public List<String> getCc() {
            return cc;
        }

        public List<String> getBcc() {
            return bcc;
        }

        public List<String> getTo() {
            return to;
        }

        public List<String> getReplyTo() {
            return replyTo;
        }

        public Integer getPriority() {
            return priority;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setDate(Long date) {
            this.date = date;
        }

        public void setFrom(String from) {
            this.from = from;
        }

        public void setCc(List<String> cc) {
            this.cc = cc;
        }

        public void setBcc(List<String> bcc) {
            this.bcc = bcc;
        }

        public void setTo(List<String> to) {
            this.to = to;
        }

        public void setPriority(Integer priority) {
            this.priority = priority;
        }
    }

    /**
     * Flags and metadata of the message. isSchemaOrgEmail and isNew start as false, while every
     * other field starts as null until set.
     */
    public static class MessageAttribute {
        Boolean isSchemaOrgEmail = false;
        Properties properties;

        Boolean read;
        Boolean spam;
        Boolean replied;
        Boolean forwarded;
        Boolean flagged;
        Boolean isNew = false;

        Boolean hasHtmlDisplayPart;
        Boolean hasDisplayParts;
        PgpType pgpType;
        String folderIdentifier;
        Long internalDate;
        Boolean shoppingTag;
        Boolean newsletter;
        String newsletterUnsubscribeUri;
        /**
         * Binds the JSON key isOneClickNewsletterUnsubscription straight to this field, since the
         * class has no setter for it.
         */
        @JsonSetter("isOneClickNewsletterUnsubscription") Boolean isOneClickNewsletterUnsubscription;
        List<String> tags;
        List<String> virtualFolderIdentifiers;

        public Boolean getSchemaOrgEmail() {
            return isSchemaOrgEmail;
        }

        public Properties getProperties() {
            return properties;
        }

        /**
         * The argument must be a Map, or the cast throws ClassCastException. Without the promotion
         * key nothing changes. With it, the schema-org flag is set before parsing, so it stays
         * true even when parsing fails and properties keeps its earlier value.
         */
        public void setProperties(Object properties) {
            Map prop = (Map) properties;
            if (prop.containsKey(PROMOTION_KEY)) {
                isSchemaOrgEmail = true;
                // The value under the key is cast to String, so a non-string value throws
                // ClassCastException here.
                String json = (String) prop.get((PROMOTION_KEY));
                // Every character outside 0x20 to 0x7E is replaced before parsing, including
                // newlines, tabs and any non-ASCII letter inside JSON string values.
                String filteredJson = FILTERED_PATTERN.matcher(json).replaceAll(REPLACEMENT);
                ObjectMapper mapper = new ObjectMapper();
                TypeReference<List<Map<String, Object>>> typeRef =
                        new TypeReference<List<Map<String, Object>>>() {};
                try {
                    // The text must be a top-level JSON array of objects; an object root or
                    // malformed text throws an IOException subclass that the catch below handles.
                    List<Map<String, Object>> mapList = mapper.readValue(filteredJson, typeRef);
                    // Properties is only assigned after both lists are built, so a failed parse
                    // never leaves a half-filled object behind.
                    Properties props = new Properties();
                    ArrayList<PromotionImage> promotionImages = getPromotionImages(mapList);
                    ArrayList<DiscountOffer> discountOffers = getDiscountOffers(mapList);
                    props.setPromotionImages(promotionImages);
                    props.setDiscountOffers(discountOffers);
                    this.properties = props;
                } catch (IOException e) {
                    e.printStackTrace();
                    Timber.e(e);
                }
            }
        }

        private ArrayList<PromotionImage> getPromotionImages(List<Map<String, Object>> jsonArray) {
            ArrayList<PromotionImage> promotionImages = new ArrayList<>();
            for (Map<String, Object> map: jsonArray) {
                if (isImageObject(map)) {
                    final String image = ((String)map.get("image"));
                    if (image != null && !image.isEmpty()) {
                        final PromotionImage promotionImage = new PromotionImage(image);
                        promotionImages.add(promotionImage);
                    }
                }
            }
            return promotionImages;
        }

        /**
         * Converts each qualifying DiscountOffer entry wholesale into a DiscountOffer bean, in
         * array order; an entry with a null or empty discountCode is skipped.
         */
        private ArrayList<DiscountOffer> getDiscountOffers(List<Map<String, Object>> jsonArray) {
            ArrayList<DiscountOffer> discountOffers = new ArrayList<>();
            ObjectMapper mapper = new ObjectMapper();
            // Entries carry keys such as "@type" alongside the offer data; with this off, keys
            // DiscountOffer has no property for are skipped rather than failing convertValue.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            for (Map<String, Object> map : jsonArray) {
                if (isDiscountOfferObject(map)) {
                    final String discountCode = ((String) map.get("discountCode"));
                    if (discountCode != null && !discountCode.isEmpty()) {
                        DiscountOffer discountOffer = mapper.convertValue(map, DiscountOffer.class);
                        discountOffers.add(discountOffer);
                    }
                }
            }
            return discountOffers;
        }

        /**
         * The type comparison ignores case, while image is only checked for presence here; the
         * caller checks its value.
         */
        private boolean isImageObject(Map<String, Object> map) {
            final String type = (String)map.get("@type");
            return (type != null && type.equalsIgnoreCase("PromotionCard") && map.containsKey("image"));
        }

        /**
         * Same shape as isImageObject: the type is matched ignoring case, and the discountCode
         * value is checked by the caller.
         */
        private boolean isDiscountOfferObject(Map<String, Object> map) {
            final String type = (String)map.get("@type");
            return (type != null && type.equalsIgnoreCase("DiscountOffer") && map.containsKey("discountCode"));
        }

        public Boolean getRead() {
            return read;
        }

        public Boolean getSpam() {
            return spam;
        }

        public Boolean getReplied() {
            return replied;
        }

        public Boolean getForwarded() {
            return forwarded;
        }

        public Boolean getFlagged() {
            return flagged;
        }

        /**
         * Maps the JSON name "new" onto isNew in both directions.
         */
        @JsonGetter("new")
        public Boolean getNew() {
            return isNew;
        }

        /**
         * A null from JSON overwrites the false default with null.
         */
        @JsonSetter("new")
        public void setNew(Boolean aNew) {
            isNew = aNew;
        }

        public Boolean getHasHtmlDisplayPart() {
            return hasHtmlDisplayPart;
        }

        public PgpType getPgpType() {
            return pgpType;
        }

        public Boolean getHasDisplayParts() {
            return hasDisplayParts;
        }

        public String getFolderIdentifier() {
            return folderIdentifier;
        }

        public Long getInternalDate() {
            return internalDate;
        }

        public Boolean getShoppingTag() {
            return shoppingTag;
        }

        /**
         * May return null; the outer isNewsletter checks for that before unboxing.
         */
        public Boolean isNewsletter() {
            return newsletter;
        }

        public String getNewsletterUnsubscribeUri() {
            return newsletterUnsubscribeUri;
        }

        public Boolean isOneClickNewsletterUnsubscription() {
            return isOneClickNewsletterUnsubscription;
        }

        public List<String> getTags() {
            return tags;
        }

        public List<String> getVirtualFolderIdentifiers() {
            return virtualFolderIdentifiers;
        }

        public void setRead(Boolean read) {
            this.read = read;
        }

        public void setSpam(Boolean spam) {
            this.spam = spam;
        }

        public void setForwarded(Boolean forwarded) {
            this.forwarded = forwarded;
        }

        public void setFlagged(Boolean flagged) {
            this.flagged = flagged;
        }

        public void setHasHtmlDisplayPart(Boolean hasHtmlDisplayPart) {
            this.hasHtmlDisplayPart = hasHtmlDisplayPart;
        }

        public void setPgpType(PgpType pgpType) {
            this.pgpType = pgpType;
        }

        public void setHasDisplayParts(Boolean hasDisplayParts) {
            this.hasDisplayParts = hasDisplayParts;
        }

        public void setFolderIdentifier(String folderIdentifier) {
            this.folderIdentifier = folderIdentifier;
        }

        public void setInternalDate(Long internalDate) {
            this.internalDate = internalDate;
        }

        public void setShoppingTag(Boolean shoppingTag) {
            this.shoppingTag = shoppingTag;
        }

        public void setTags(List<String> tags) {
            this.tags = tags;
        }

        public void setVirtualFolderIdentifiers(List<String> virtualFolderIdentifiers) {
            this.virtualFolderIdentifiers = virtualFolderIdentifiers;
        }
    }

    /**
     * Wraps the attachment list so it can be filtered as it is set.
     */
    public static class MessageAttachments {
        List<MessageAttachment> attachment;

        /**
         * A null argument leaves the field as it was. Otherwise it builds a new list of every
         * entry except application/pgp-encrypted ones, compared ignoring case, and leaves the
         * caller's list unchanged. Example: [pdf, APPLICATION/PGP-ENCRYPTED, png] gives [pdf,
         * png]. An entry with a null content type is kept.
         */
        public void setAttachment(List<MessageAttachment> attachment) {
            if (attachment != null) {

                this.attachment = new ArrayList<>();

                for (MessageAttachment messageAttachment : attachment) {
                    if (!"application/pgp-encrypted".equalsIgnoreCase(messageAttachment.contentType)) {
                        this.attachment.add(messageAttachment);
                    }
                }
            }
        }
        public List<MessageAttachment> getAttachment() {
            return attachment;
        }
    }

    /**
     * One attachment entry; the Boolean and Integer fields are boxed and stay null when absent.
     */
    public static class MessageAttachment {
        String contentType;
        String filename;
        String attachmentURI;
        String temporaryURIfactoryURI;
        Integer estimatedSize;
        Boolean inline;
        String contentId;

        public String getContentType() {
            return contentType;
        }

        public String getFilename() {
            return filename;
        }

        public String getAttachmentURI() {
            return attachmentURI;
        }

        public String getTemporaryURIfactoryURI() {
            return temporaryURIfactoryURI;
        }

        public Integer getEstimatedSize() {
            return estimatedSize;
        }

        public void setEstimatedSize(Integer estimatedSize) {
            this.estimatedSize = estimatedSize;
        }

        public Boolean getInline() {
            return inline;
        }

        public String getContentId() {
            return contentId;
        }

        public void setContentType(String contentType) {
            this.contentType = contentType;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public void setAttachmentURI(String attachmentURI) {
            this.attachmentURI = attachmentURI;
        }

        public void setTemporaryURIfactoryURI(String temporaryURIfactoryURI) {
            this.temporaryURIfactoryURI = temporaryURIfactoryURI;
        }

        public void setInline(Boolean inline) {
            this.inline = inline;
        }
    }

    /**
     * Wraps the PGP type as a single string value.
     */
    public static class PgpType {
        String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    /**
     * Result of setProperties: promotion images and discount offers taken from a message's
     * promotion JSON.
     */
    public static class Properties {
        List<DiscountOffer> discountOffers;

        List<PromotionImage> promotionImages;

        public List<DiscountOffer> getDiscountOffers() {
            return discountOffers;
        }

        public void setDiscountOffers(List<DiscountOffer> discountOffers) {
            this.discountOffers = discountOffers;
        }

        public List<PromotionImage> getPromotionImages() {
            return promotionImages;
        }

        public void setPromotionImages(List<PromotionImage> promotionImages) {
            this.promotionImages = promotionImages;
        }

        /**
         * Equal when each list of this object, as a set, contains every element of the other's
         * list and the list sizes match, so [a, b] equals [b, a]. Element equality relies on the
         * HashSet use of PromotionImage and DiscountOffer equals and hashCode.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || getClass() != obj.getClass())
                return false;
            else {
                Properties that = (Properties) obj;
                Set<PromotionImage> promotionImageSet = new HashSet<>(this.getPromotionImages());
                Set<DiscountOffer> discountOfferSet = new HashSet<>(this.getDiscountOffers());
                return promotionImageSet.containsAll(that.promotionImages) &&
                        discountOfferSet.containsAll(that.discountOffers) &&
                        this.getPromotionImages().size() == that.promotionImages.size() &&
                        this.getDiscountOffers().size() == that.discountOffers.size();
            }
        }

        /**
         * A null list contributes null to Objects.hash, so it hashes differently from an empty
         * list.
         */
        @Override
        public int hashCode() {
            // Hashed as sets, like equals() compares them, so the order of the elements does not
            // change the hash code.
            return Objects.hash(promotionImages == null ? null : new HashSet<>(promotionImages),
                    discountOffers == null ? null : new HashSet<>(discountOffers));
        }
    }
}
