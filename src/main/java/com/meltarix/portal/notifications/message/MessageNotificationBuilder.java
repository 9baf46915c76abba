/*
 * Builds and posts the mail app's new-message notifications for one account.
 * generateBigTextNotification posts a single mail as an expanded notification, with sender,
 * subject, preview, avatar and reply, mark-read and delete actions. createInboxNotification
 * returns a summary that lists several unread mails as sender/subject lines. Both share one group
 * id per account, so the system bundles the single-mail notifications under the summary, and
 * showDozeNotification posts a generic notice into that same group. getFolderToOpen records
 * virtual folders in a map that lives as long as this instance, and the unified-inbox intent reads
 * that map.
 */
package com.meltarix.portal.notifications.message;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.bumptech.glide.Glide;
import com.meltarix.portal.account.Account;
import com.meltarix.portal.android.database.room.entities.VirtualFolderEntity;
import com.meltarix.portal.android.lib.util.Optional;
import com.meltarix.portal.android.mail.mailsync.repo.VirtualFolderRepository;
import com.meltarix.portal.android.mail.trusteddialog.TrustedConfiguration;
import com.meltarix.portal.android.mail.trusteddialog.TrustedDialogRepo;
import com.meltarix.portal.android.mail.types.FolderTypes;
import com.meltarix.portal.database.orm.ExtendedMail;
import com.meltarix.portal.database.orm.NotificationMail;
import com.meltarix.portal.featuretoggle.FeatureEnum;
import com.meltarix.portal.featuretoggle.FeatureManager;
import com.meltarix.portal.mail.R;
import com.meltarix.portal.mail.maillist.helper.contacts.ContactBadgeHelper;
import com.meltarix.portal.model.Folder;
import com.meltarix.portal.notifications.BaseNotificationBuilder;
import com.meltarix.portal.service.MessageNotificationIntentHandlingService;
import com.meltarix.portal.ui.HostActivity;
import com.meltarix.portal.ui.maildetails.MailViewActivity;
import com.meltarix.portal.ui.maillist.MailComposeStarter;
import com.meltarix.portal.util.OpenedFrom;

import dagger.Reusable;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import timber.log.Timber;

/**
 * Dagger's Reusable scope lets an instance be cached and shared, so the folder map below may
 * persist across calls made from different places.
 */
@Reusable
public class MessageNotificationBuilder {

    /**
     * Every notify call here uses this tag, so a notification is identified by this tag together
     * with its numeric id.
     */
    public static final String NOTIFICATION_TAG = "mail";
    /**
     * Passed to generateNotificationId in place of a mail id by showDozeNotification, so the doze
     * notice gets its id from a fixed value instead of from a message.
     */
    static final int PLACEHOLDER_NOTIFICATION_ID = -9580;
    /**
     * Appended to the package name and account number to form the per-account group key, for
     * example package p and account number 3 give p.notificationGroup3.
     */
    private static final String NOTIFICATION_GROUP_POSTFIX = ".notificationGroup";
    /**
     * Prefix that turns a bare address into a mailto URI, the person form handed to
     * NotificationCompat.Builder.addPerson.
     */
    private static final String NOTIFICATION_BUILDER_PERSON_MAILTO = "mailto:";
    /**
     * Maps lower-cased sender addresses to bundled drawables that replace the contact picture;
     * lookups must lower-case the address first to match these keys.
     */
    private static final Map<String, Integer> specialContactPictureMap;

    static {
        // Filled once in the static initializer and then wrapped, so later code can read the map
        // but can never modify it.
        Map<String, Integer> map = new HashMap<>();
        map.put("gmx@lotto24.de", R.drawable.ic_notification_lotto);
        map.put("web.de@lotto24.de", R.drawable.ic_notification_lotto);
        specialContactPictureMap = Collections.unmodifiableMap(map);
    }

    private final Context context;
    private final ContactBadgeHelper contactBadgeHelper;
    private final MailComposeStarter mailComposeStarter;
    private final TrustedDialogRepo trustedDialogRepo;
    private final BaseNotificationBuilder baseNotificationBuilder;
    private final FeatureManager featureManager;
    private final VirtualFolderRepository virtualFolderRepository;
    /**
     * Keyed by the Folder objects built in getFolderToOpen; the value tells whether that virtual
     * folder has a smart inbox type, and entries are never removed.
     */
    private final HashMap<Folder, Boolean> folderIsSmartInboxFolderMap = new HashMap<>();

    /**
     * @param context                of the calling component.
     * @param contactBadgeHelper     contact badge helper.
     * @param mailComposeStarter     starter.
     * @param trustedDialogRepo      trusted dialog repo.
     * @param baseNotificationBuilder for notifications.
     * @param featureManager         to check for active features.
     * @param virtualFolderRepository to get the folder of a new mail.
     */
    public MessageNotificationBuilder(Context context,
                                      ContactBadgeHelper contactBadgeHelper,
                                      MailComposeStarter mailComposeStarter,
                                      TrustedDialogRepo trustedDialogRepo,
                                      BaseNotificationBuilder baseNotificationBuilder,
                                      FeatureManager featureManager,
                                      VirtualFolderRepository virtualFolderRepository) {
        this.context = context;
        this.contactBadgeHelper = contactBadgeHelper;
        this.mailComposeStarter = mailComposeStarter;
        this.trustedDialogRepo = trustedDialogRepo;
        this.baseNotificationBuilder = baseNotificationBuilder;
        this.featureManager = featureManager;
        this.virtualFolderRepository = virtualFolderRepository;
    }

    /**
     * Big text notify control flow starts here.
     *
     * @param account       account.
     * @param dismissIntent dismiss intent.
     * @param mostRecent    last new mail.
     */
    void generateBigTextNotification(Account account, PendingIntent dismissIntent, ExtendedMail mostRecent) {
        // The long mail id is narrowed to int, keeping only its low 32 bits, before it is combined
        // with the account into the id of this notification.
        final int notificationId = baseNotificationBuilder.generateNotificationId(account, (int) mostRecent.getId());

        // The third argument is the slot that createInboxNotification fills with its unread count;
        // a single mail passes 1.
        final NotificationCompat.Builder builder = baseNotificationBuilder.buildBaseNotification(context, account, 1, true);
        // dismissIntent fires when the user swipes or clears the notification, not when they tap
        // it.
        builder.setDeleteIntent(dismissIntent);
        // The same id also serves as the request code of every PendingIntent built for this mail,
        // so actions for different mails do not overwrite each other.
        final Notification notification = createBigTextNotification(context, account, mostRecent, builder, notificationId);
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

        // Posting again with the same tag and id replaces the earlier notification for that mail
        // instead of adding a second one.
        notificationManager.notify(NOTIFICATION_TAG, notificationId, notification);
    }

    /**
     * Create notification.
     *
     * @param context         calling context.
     * @param account         account.
     * @param unreadMailList  unread.
     * @param baseNotification base notification.
     * @return notification to be shown.
     */
    Notification createInboxNotification(Context context,
                                         Account account,
                                         List<NotificationMail> unreadMailList,
                                         NotificationCompat.Builder baseNotification) {
        // The list size is used as the count for the plural title and for the public version, so
        // an empty list still builds a summary, only with zero lines.
        final int unreadCount = unreadMailList.size();
        final String title = context.getResources().getQuantityString(de.web.mobile.android.mail.R.plurals.notification_new_messages, unreadCount, unreadCount);

        final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        final String loginName = account.getLoginName();
        // The login name appears as the summary line under the expanded list and also as the
        // collapsed content text below.
        style.setSummaryText(loginName);
        for (final NotificationMail mail : unreadMailList) {
            String subject = mail.getSubject();
            // Empty or null subjects fall back to the localized no-subject string, so no line is
            // ever left with a blank subject.
            if (TextUtils.isEmpty(subject)) {
                subject = context.getString(de.web.mobile.android.mail.R.string.general_no_subject);
            }

            // Defaults to the no-sender string; it is replaced only when the from header is
            // non-empty.
            String sender = context.getString(de.web.mobile.android.mail.R.string.general_no_sender);
            if (!TextUtils.isEmpty(mail.getFrom())) {
                Rfc822Token[] senderAddress = Rfc822Tokenizer.tokenize(mail.getFrom());
                Rfc822Token senderToken = senderAddress[0];
                sender = extractFrom(senderToken);
                // A person is added once for each mail in the list, so two mails from the same
                // address add the same mailto URI twice.
                extractPerson(baseNotification, senderToken);
            }
            // Each mail becomes one line in the form sender - subject, for example Ann - Hello.
            style.addLine(sender + " - " + subject);
        }

        // Private visibility hides the content on a secure lock screen and shows the public
        // version set below in its place.
        baseNotification.setStyle(style)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(loginName)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE);

        // Using the same group key as the single-mail notifications is what lets the system fold
        // them under this summary.
        baseNotification.setGroup(generateGroupId(context, account));
        // With GROUP_ALERT_CHILDREN, the summary stays silent and only the child notifications
        // sound or vibrate.
        baseNotification.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN);
        // Marks this notification as the summary of the group, so it stands for the bundled
        // single-mail notifications instead of appearing next to them.
        baseNotification.setGroupSummary(true);
        baseNotification.setSmallIcon(de.web.mobile.android.mail.R.drawable.ic_notification_stacked_mail);

        // The lock-screen copy carries only the count title and a generic sensitive-content text,
        // never a sender or subject.
        baseNotification.setPublicVersion(
                baseNotificationBuilder.buildBaseNotification(context, account, unreadCount, true)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(context.getString(de.web.mobile.android.mail.R.string.notification_public_sensitive_text))
                        .build());

        // Tapping the summary opens the mail list rather than a single mail, because the summary
        // stands for several mails.
        baseNotification.setContentIntent(createInboxStyleNotificationContentIntentForUnifiedInbox(context, account));

        // Build the notification and return it.
        return baseNotification.build();
    }

    /**
     * Builds the group key shared by the summary, every single-mail notification and the doze
     * notice of one account.
     */
    private String generateGroupId(Context context, Account account) {
        return context.getPackageName() + NOTIFICATION_GROUP_POSTFIX + account.getAccountNumber();
    }

    /**
     * Adds the sender as a mailto person only when the token has an address, so a token with only
     * a display name adds nothing.
     */
    private void extractPerson(NotificationCompat.Builder baseNotification, Rfc822Token senderToken) {
        final String address = senderToken.getAddress();
        if (!TextUtils.isEmpty(address)) {
            baseNotification.addPerson(NOTIFICATION_BUILDER_PERSON_MAILTO + address);
        }
    }

    private String extractFrom(Rfc822Token senderToken) {
        String sender;
        if (!TextUtils.isEmpty(senderToken.getName())) {
            sender = senderToken.getName();
        } else {
            sender = senderToken.getAddress();
        }

        // When both the name and the address are empty, the doze title string is used, so the
        // result is never empty.
        if (TextUtils.isEmpty(sender)) {
            sender = context.getString(de.web.mobile.android.mail.R.string.notification_doze_title);
        }
        return sender;
    }

    /**
     * Builds the expanded single-mail notification on the given builder and returns it without
     * posting it.
     */
    @SuppressLint("InlinedApi")
    private Notification createBigTextNotification(Context context, Account account, ExtendedMail mostRecent,
                                                   NotificationCompat.Builder builder, int notificationId) {
        // The title is the plural string for a count of one and is used only in the lock-screen
        // public version; the visible title is the sender.
        final String title = context.getResources().getQuantityString(de.web.mobile.android.mail.R.plurals.notification_new_messages, 1, 1);
        String sender = context.getResources().getString(de.web.mobile.android.mail.R.string.general_no_sender);
        String subject = context.getResources().getString(de.web.mobile.android.mail.R.string.general_no_subject);
        // If the from header is empty, sender keeps the no-sender default and no person is added.
        if (!TextUtils.isEmpty(mostRecent.getFrom())) {
            final Rfc822Token[] senderAddresses = Rfc822Tokenizer.tokenize(mostRecent.getFrom());
            final Rfc822Token senderToken = senderAddresses[0];
            final String senderAddress = senderToken.getAddress();
            sender = extractFrom(senderToken);
            if (!TextUtils.isEmpty(senderAddress)) {
                builder.addPerson(NOTIFICATION_BUILDER_PERSON_MAILTO + senderAddress);
            }
        }
        // May block while the avatar loads, since the icon helpers wait for an image load to
        // finish before returning.
        builder.setLargeIcon(getNotificationIconByEmailAddress(mostRecent));

        // Uses the mail subject when it is non-empty and keeps the no-subject default otherwise.
        subject = !TextUtils.isEmpty(mostRecent.getSubject()) ? mostRecent.getSubject() : subject;

        // For encrypted mails the preview is replaced by a fixed string instead of the mail's own
        // preview text.
        final boolean encrypted = isEncryptedMail(mostRecent.getPgpType());

        // createBigBodyText always returns a string, so the branch below runs on every call.
        final String text = getBigTextBody(context, mostRecent, subject, encrypted);
        if (text != null) {
            final NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
            // The subject is wrapped in bold tags and the result parsed as HTML; the subject and
            // preview are escaped first, so markup in them shows literally.
            bigText.bigText(Html.fromHtml(text));
            bigText.setSummaryText(account.getLoginName());
            builder.setStyle(bigText);
        }

        // The content intent opens this mail in the viewer, inside the folder chosen by
        // getFolderToOpen.
        final PendingIntent singleMailContentIntent = createSingleMailContentIntent(context, account,
                getFolderToOpen(mostRecent, account),
                mostRecent.getId(),
                notificationId);

        // The reply, delete and mark-read intents share one request code, but each carries a
        // different action or target, so they stay distinct PendingIntents.
        final PendingIntent replyPendingIntent = createAnswerIntent(context, account, mostRecent.getId(), notificationId);
        final PendingIntent deletePendingIntent = createDeleteMailIntent(context, account, mostRecent.getId(), notificationId);
        final PendingIntent markMailAsReadIntent = createMarkMailAsReadIntent(context, account, mostRecent.getId(), notificationId);

        builder.setTicker(sender);
        builder.setContentTitle(sender);
        builder.setContentText(subject);

        // The null checks guard only the reply and mark-read actions; the delete action is added
        // without a check.
        if (replyPendingIntent != null) {
            builder.addAction(R.drawable.ic_stat_reply, context.getString(de.web.mobile.android.mail.R.string.reply_action), replyPendingIntent);
        }

        if (markMailAsReadIntent != null) {
            builder.addAction(R.drawable.ic_stat_read, context.getString(de.web.mobile.android.mail.R.string.message_list_mark_read_action),
                    markMailAsReadIntent);
        }
        // Actions show in the order they are added: reply, then mark read, then delete.
        builder.addAction(R.drawable.ic_stat_delete, context.getString(de.web.mobile.android.mail.R.string.delete_action), deletePendingIntent);

        builder.setContentIntent(singleMailContentIntent);
        builder.setAutoCancel(true);
        // Shares the per-account group key with the summary from createInboxNotification, so both
        // are bundled together.
        builder.setGroup(generateGroupId(context, account));
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);

        // A missing mail date falls back to the current time, so the timestamp shown is never
        // empty.
        builder.setWhen(mostRecent.getDate() == null ? System.currentTimeMillis() : mostRecent.getDate())
                .setShowWhen(true);

        // On a secure lock screen only this public copy shows, with the one-message title and a
        // generic text.
        builder.setPublicVersion(
                baseNotificationBuilder.buildBaseNotification(context, account, 1, true)
                        .setTicker(title)
                        .setContentTitle(title)
                        .setContentText(context.getString(de.web.mobile.android.mail.R.string.notification_public_sensitive_text))
                        .build()
        );
        return builder.build();
    }

    /**
     * Returns a VirtualFolder when the ONE_INBOX feature is on for the account and the mail's
     * folder type is not the default, and an ImapFolder with the mail's folder id otherwise; for
     * example, feature on and a virtual folder with id 7 give VirtualFolder(7).
     */
    protected Folder getFolderToOpen(ExtendedMail mail, Account account) {
        long targetFolderId = mail.getFolderId();
        Folder targetFolder;
        // A virtual folder is used only when the ONE_INBOX feature is on for this account and the
        // mail's folder type is not the default; every other mail opens its IMAP folder by folder id.
        if (featureManager.isFeatureActivatedForAccount(account, FeatureEnum.ONE_INBOX)
                && mail.getFolderType() != FolderTypes.FOLDER_TYPE_DEFAULT) {
            final VirtualFolderEntity firstVirtualFolderForMail = virtualFolderRepository
                    .getFirstVirtualFolderForMail(mail.getId());
            // Stays undefined when the mail has no virtual folder, so the smart inbox check is
            // false; the target then keeps the mail's own folder id.
            int folderType = FolderTypes.FOLDER_TYPE_UNDEFINED;
            if (firstVirtualFolderForMail != null) {
                targetFolderId = firstVirtualFolderForMail.getId();
                folderType = FolderTypes.convertSmartFolderTypeToFolderType(firstVirtualFolderForMail.getType());
            }

            targetFolder = new Folder.VirtualFolder(targetFolderId);
            folderIsSmartInboxFolderMap.put(targetFolder, FolderTypes.isSmartInboxFolderType(folderType));
        } else {
            targetFolder = new Folder.ImapFolder(targetFolderId);
        }
        return targetFolder;
    }

    /**
     * Chooses the text placed under the bold subject: the fixed encrypted-message string for
     * encrypted mails, the mail preview for all others.
     */
    private String getBigTextBody(Context context, ExtendedMail mostRecent, String subject, boolean encrypted) {
        if (encrypted) {
            return createBigBodyText(context.getString(de.web.mobile.android.mail.R.string.encrypted_message_preview), subject);
        } else {
            return createBigBodyText(mostRecent.getPreview(), subject);
        }
    }

    /**
     * @param pgpType pgp type.
     * @return if encrypted.
     */
    boolean isEncryptedMail(String pgpType) {
        // Matches by substring and is case sensitive, so "pgp/mime" inside a longer type string
        // counts as encrypted, while null or "PGP/MIME" does not.
        return pgpType != null && (pgpType.contains("pgp/inline") || pgpType.contains("pgp/mime"));
    }

    /**
     * @param context   context.
     * @param account   account.
     * @param messageId message id.
     * @param reqCode   request code.
     * @return pending intent.
     */
    private PendingIntent createDeleteMailIntent(Context context,
                                                 Account account,
                                                 long messageId,
                                                 int reqCode) {
        // The intent targets the notification service rather than an activity, so deleting happens
        // without opening the app.
        final Intent deleteMailIntent = new Intent(context, MessageNotificationIntentHandlingService.class);
        // The account content URI as data makes intents for different accounts unequal even when
        // the request codes match.
        deleteMailIntent.setData(account.getContentUri());
        deleteMailIntent.setAction(MessageNotificationIntentHandlingService.getPendingIntentActionMailDelete(context));
        deleteMailIntent.putExtra("PENDING_INTENT_EXTRA_MESSAGE_ID", messageId);
        deleteMailIntent.putExtra("PENDING_INTENT_EXTRA_ACCOUNT_UID", account.getUuid());
        // The request code travels as an extra so the service can tell which notification the
        // action came from.
        deleteMailIntent.putExtra("PENDING_INTENT_REQUEST_CODE", reqCode);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent, and FLAG_IMMUTABLE
        // stops other apps from changing the intent.
        return PendingIntent.getService(context, reqCode, deleteMailIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * @param context   context.
     * @param account   account.
     * @param messageId message id.
     * @param reqCode   request code.
     * @return PI to mark as read.
     */
    private PendingIntent createMarkMailAsReadIntent(Context context,
                                                     Account account,
                                                     long messageId,
                                                     int reqCode) {

        // Built the same way as the delete intent; only the action differs, which keeps the two
        // PendingIntents apart despite the shared request code.
        final Intent markMailAsReadIntent = new Intent(context, MessageNotificationIntentHandlingService.class);
        markMailAsReadIntent.setData(account.getContentUri());
        markMailAsReadIntent.setAction(MessageNotificationIntentHandlingService.getPendingIntentActionMarkMailRead(context));
        markMailAsReadIntent.putExtra("PENDING_INTENT_EXTRA_MESSAGE_ID", messageId);
        markMailAsReadIntent.putExtra("PENDING_INTENT_EXTRA_ACCOUNT_UID", account.getUuid());
        markMailAsReadIntent.putExtra("PENDING_INTENT_REQUEST_CODE", reqCode);

        // Delivered to the service without opening any screen, with the same flags as the other
        // actions.
        return PendingIntent.getService(context, reqCode, markMailAsReadIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);

    }

    /**
     * @param context   context.
     * @param account   account.
     * @param messageId message id.
     * @param reqCode   request code.
     * @return pending intent to reply to the mail.
     */
    private PendingIntent createAnswerIntent(Context context, Account account,
                                             long messageId, int reqCode) {
        // The compose starter builds the reply intent; this method only adds the request code, the
        // account data and the wrapping.
        Intent replyMailIntent = mailComposeStarter.getReplyMessageIntent(context, messageId, true);
        replyMailIntent.putExtra("PENDING_INTENT_REQUEST_CODE", reqCode);
        replyMailIntent.setData(account.getContentUri());
        // Wrapped with getActivity, so tapping reply opens the compose screen directly instead of
        // going through the service.
        return PendingIntent.getActivity(context, reqCode, replyMailIntent, PendingIntent.FLAG_UPDATE_CURRENT
                | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * @param context   context.
     * @param account   account.
     * @param folder    folder.
     * @param messageId message id.
     * @param reqCode   request code.
     * @return PI to single mail content.
     */
    private PendingIntent createSingleMailContentIntent(Context context, Account account, Folder folder,
                                                        long messageId, int reqCode) {
        // The explicit ACTION_VIEW intent opens the mail viewer on the clicked mail.
        final Intent mailViewIntent = new Intent(Intent.ACTION_VIEW, null, context, MailViewActivity.class);

        mailViewIntent.putExtra("MailViewActivity.ClickedMailId", messageId);
        mailViewIntent.putExtra("MailViewActivity.AccountId", account.getId());
        // The folder is passed whole as an extra; it is either the virtual or the IMAP folder
        // chosen by getFolderToOpen.
        mailViewIntent.putExtra("MailViewActivity.Folder", folder);
        mailViewIntent.putExtra("MailViewActivity.SECTION_OF_ORIGIN", OpenedFrom.NOTIFICATION.getValue());

        mailViewIntent.setData(account.getContentUri());
        // The stack builder creates a PendingIntent that starts the viewer as the only intent
        // added to its stack.
        return TaskStackBuilder.create(context)
                .addNextIntent(mailViewIntent)
                .getPendingIntent(reqCode, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Builds the tap target shared by the inbox summary and the doze notice; it opens HostActivity
     * on the mail list of folder id -1 for this account.
     */
    private PendingIntent createInboxStyleNotificationContentIntentForUnifiedInbox(Context ctx, Account account) {
        // Folder id -1 is passed to the mail list as the inbox to open.
        final Folder inbox = new Folder.ImapFolder(-1L);

        final Intent intent = new Intent(ctx, HostActivity.class);
        intent.setData(account.getContentUri());
        intent.setAction(MessageNotificationIntentHandlingService.getPendingIntentActionOpenMailList(ctx));
        intent.putExtra("MailListFragment.AccountId", account.getId());
        intent.putExtra("MailListFragment.Folder", inbox);
        intent.putExtra("FROM_NOTIFICATION", true);
        // NEW_TASK with CLEAR_TASK starts HostActivity in a fresh task, dropping any screens
        // already stacked there.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The coming-from extra is added only when the map from getFolderToOpen holds a key equal
        // to this inbox folder.
        if (folderIsSmartInboxFolderMap.containsKey(inbox)) {
            intent.putExtra("HostActivity.COMING_FROM_KEY", "HostActivity.COMING_FROM_GROUP_NOTIFICATION");
        }

        // Request code 0 is the same for every account; the account content URI set as data is
        // what keeps these PendingIntents apart.
        return TaskStackBuilder.create(ctx).addNextIntent(intent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Subject and preview are HTML-escaped before they are joined, for example subject "A & B" and
     * preview "hi" give <b>A &amp; B</b><br/>hi.
     */
    private String createBigBodyText(String preview, String subject) {
        // The trailing line break separates the subject from the preview, and a null preview
        // returns this bold part alone.
        final String bold = "<b>" + TextUtils.htmlEncode(subject) + "</b><br/>";
        if (preview != null) {
            return bold + TextUtils.htmlEncode(preview);
        }
        return bold;
    }

    /**
     * A bundled picture is tried first for senders listed in the special map; any other case falls
     * through to the contact lookup.
     */
    private Bitmap getNotificationIconByEmailAddress(ExtendedMail mail) {
        final Bitmap bitmap;

        final String fromString = mail.getFrom();
        if (!TextUtils.isEmpty(fromString)) {
            final Rfc822Token[] senders = Rfc822Tokenizer.tokenize(fromString);
            final String address = senders[0].getAddress();

            // The address is lower-cased before the lookup because the map keys are stored in
            // lower case.
            if (address != null && specialContactPictureMap.containsKey(address.toLowerCase())) {
                bitmap = getBitmapFromSpecialContact(address);
            } else {
                bitmap = null;
            }

        } else {
            bitmap = null;
        }

        // Also covers a special-map hit whose image failed to load, since that path returns null
        // as well.
        if (bitmap == null) {
            return getBitmapFromContact(
                    mail.getFrom(),
                    mail.getSender(),
                    mail.getTrustedLogoId(),
                    trustedDialogRepo.createTrustedConfiguration(mail)
            );
        }
        return bitmap;
    }

    /**
     * Resolves the avatar in three stages: a cached contact picture, then a picture created by the
     * badge helper, then a generated character bitmap.
     */
    private Bitmap getBitmapFromContact(
            String fromString,
            String senderString,
            String trustedLogoId,
            TrustedConfiguration configuration
    ) {
        //lookup look up for contact by sender name and not always from name.
        Uri contactUri = contactBadgeHelper.findCachedContactPictureUri(senderString);
        // Only when no cached picture exists is a badge identifier built from the trusted logo id
        // and the from string.
        if (contactUri == null) {
            final String contactUid = contactBadgeHelper.extractBadgeIdentifier(trustedLogoId, fromString);
            final Optional<Uri> optionalContactUri = contactBadgeHelper.createContactPictureOptional(contactUid, configuration);

            if (optionalContactUri.isPresent()) {
                contactUri = optionalContactUri.getValue();
            }
        }

        Bitmap bitmap = null;
        if (contactUri != null) {
            // submit().get() blocks the calling thread until Glide has loaded and circle-cropped
            // the image, or has failed.
            try {
                bitmap = Glide.with(context)
                        .asBitmap()
                        .load(contactUri)
                        .circleCrop()
                        .submit()
                        .get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so code further up the call stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
                Timber.e(e, "Could not get bitmap for  %s", contactUri);
            } catch (ExecutionException e) {
                Timber.e(e, "Could not get bitmap for  %s", contactUri);
            }
        }

        // Reached when no picture URI was found or the load failed, so a bitmap is still produced
        // from the sender string.
        if (bitmap == null) {
            int color = contactBadgeHelper.generateContactColor(fromString);
            // The colour comes from the from string while the letters come from the sender string,
            // which can be a different value.
            bitmap = contactBadgeHelper.generateCharacterBitmap(senderString, color, Color.WHITE, 24);
        }

        return bitmap;
    }

    /**
     * Loads the bundled drawable for an address in the special map and returns null when the load
     * fails or is interrupted.
     */
    private Bitmap getBitmapFromSpecialContact(String emailAddress) {
        try {
            // The callers check the map with the same lower-cased key first, so the lookup here
            // finds a drawable.
            return Glide.with(context).asBitmap()
                    .load(specialContactPictureMap.get(emailAddress.toLowerCase()))
                    .circleCrop()
                    .submit()
                    .get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            Timber.e(e, "Could not get bitmap from special contact picture map for %s", emailAddress);
        } catch (ExecutionException e) {
            Timber.e(e, "Could not get bitmap from special contact picture map for %s", emailAddress);
        }
        // Reached only after an exception was logged; the caller then falls back to the
        // contact-based avatar.
        return null;
    }

    /**
     * @param context context that displays the notification.
     * @param account Account that created the notification.
     */
    public void showDozeNotification(Context context, Account account) {
        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Passes a count of 0 because the doze notice stands for no particular mail.
        final NotificationCompat.Builder builder = baseNotificationBuilder.buildBaseNotification(context, account, 0, true);
        builder.setContentTitle(context.getString(de.web.mobile.android.mail.R.string.notification_doze_title));
        builder.setContentText(context.getString(de.web.mobile.android.mail.R.string.notification_doze_content_text));
        builder.setTicker(context.getString(de.web.mobile.android.mail.R.string.notification_doze_title));
        // Builds the same key as generateGroupId, so the doze notice joins the account's
        // notification group.
        builder.setGroup(context.getPackageName() + NOTIFICATION_GROUP_POSTFIX + account.getAccountNumber());

        // Pressing the notification opens the unified inbox.
        builder.setContentIntent(createInboxStyleNotificationContentIntentForUnifiedInbox(context, account));
        final Notification notification = builder.build();

        // The fixed placeholder replaces a mail id here, so each account's doze notice gets its id
        // from the same base value every time.
        notificationManager.notify(NOTIFICATION_TAG,
                baseNotificationBuilder.generateNotificationId(account, MessageNotificationBuilder.PLACEHOLDER_NOTIFICATION_ID),
                notification);
    }
}
