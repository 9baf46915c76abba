/*
 * Keeps one account's settings in memory and maps each of them to a store key built by key(). The
 * store-reading constructor loads every value, with a default for any absent key, and save writes
 * the same set back in one commit before asking Preferences to list the uuid. A few methods derive
 * values instead of returning fields: the content URI and mobile context path from the uuid, and
 * the Android account and SHA-256 hash from the email. Test groups are held as one sorted,
 * comma-separated string.
 */
package com.meltarix.portal.account;

import android.content.SharedPreferences;
import android.net.Uri;

import com.meltarix.portal.android.mail.account.data.AccountId;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.TreeSet;

/**
 * One mail account kept on the device. Its values live in the account store of {@link Preferences}
 * under keys prefixed with the account's uuid; setters change only this object until
 * {@link #save(Preferences)} writes it back.
 */
public class Account {

    /**
     * getContentUri appends the uuid to this prefix.
     */
    private static final String CONTENT_URI_PREFIX = "content://com.meltarix.portal.ui.database.MailProvider/account/";
    /**
     * Account type of every Android account built by getAndroidAccount.
     */
    private static final String ANDROID_ACCOUNT_TYPE = "com.meltarix.portal.account";

    /**
     * Cannot change, since every store key of the account starts with it.
     */
    private final String uuid;
    /**
     * Taken from the store's counter in Preferences.newAccount; an account loaded without a stored
     * id gets -1.
     */
    private long id;
    /**
     * For a new account, the number of accounts loaded when it was created, so the first account
     * gets 0.
     */
    private int accountNumber;
    private String email;
    private int brand;
    private String euebrand;
    /**
     * Null when no test group is set; otherwise the names, sorted and joined by commas, as written
     * by setTestgroups.
     */
    private String testgroupString;
    /**
     * Starts true, as does usingPush, matching the defaults the store constructor uses for an
     * absent key, so a new account and a reloaded one agree.
     */
    private boolean firstLogin = true;
    private boolean usingOAuth;
    private int advertisementStatus;
    private int payMailStatus;
    private boolean oneInboxActive;
    private boolean oneInboxChosen;
    private boolean hasUsedOneInbox;
    private boolean trackAndTraceActive;
    private boolean ordersCategoryActive;
    private boolean smartInboxNewsletterActive;
    private boolean socialMediaCategoryActive;
    private boolean newsletterWebViewActive;
    private String newsletterWebViewUri;
    private boolean smartInboxFoldersCollapsed;
    private boolean loadExternalContent;
    private boolean usingPush = true;
    private boolean pgpEnabled;
    private String spamFolderName;
    private String obfuscatedUserIdForIAP;

    /**
     * Used by Preferences.newAccount for a fresh account; fields not passed here keep their
     * initial values until they are set.
     */
    Account(String uuid, long id, int accountNumber) {
        this.uuid = uuid;
        this.id = id;
        this.accountNumber = accountNumber;
    }

    /**
     * Reads each value under the account's keys, and an absent key yields the default shown.
     * Preferences calls this once for each uuid in its stored list.
     */
    Account(SharedPreferences store, String uuid) {
        this.uuid = uuid;
        id = store.getLong(key("id"), -1L);
        accountNumber = store.getInt(key("accountNumber"), 0);
        email = store.getString(key("email"), null);
        brand = store.getInt(key("brand"), 0);
        euebrand = store.getString(key("euebrand"), null);
        testgroupString = store.getString(key("testgroups"), null);
        firstLogin = store.getBoolean(key("firstLogin"), true);
        usingOAuth = store.getBoolean(key("usingOAuth"), false);
        advertisementStatus = store.getInt(key("advertisementStatus"), 0);
        payMailStatus = store.getInt(key("payMailStatus"), 0);
        oneInboxActive = store.getBoolean(key("oneInboxActive"), false);
        oneInboxChosen = store.getBoolean(key("oneInboxChosen"), false);
        hasUsedOneInbox = store.getBoolean(key("hasUsedOneInbox"), false);
        trackAndTraceActive = store.getBoolean(key("trackAndTraceActive"), false);
        ordersCategoryActive = store.getBoolean(key("ordersCategoryActive"), false);
        smartInboxNewsletterActive = store.getBoolean(key("smartInboxNewsletterActive"), false);
        socialMediaCategoryActive = store.getBoolean(key("socialMediaCategoryActive"), false);
        newsletterWebViewActive = store.getBoolean(key("newsletterWebViewActive"), false);
        newsletterWebViewUri = store.getString(key("newsletterWebViewUri"), null);
        smartInboxFoldersCollapsed = store.getBoolean(key("smartInboxFoldersCollapsed"), false);
        loadExternalContent = store.getBoolean(key("loadExternalContent"), false);
        usingPush = store.getBoolean(key("usingPush"), true);
        pgpEnabled = store.getBoolean(key("pgpEnabled"), false);
        spamFolderName = store.getString(key("spamFolderName"), null);
        obfuscatedUserIdForIAP = store.getString(key("obfuscatedUserIdForIAP"), null);
    }

    /**
     * Example: uuid "u1" and name "email" give "u1.email". Preferences.deleteAccount removes every
     * key that starts with the uuid and a dot, so this format must keep that prefix.
     */
    private String key(String name) {
        return uuid + "." + name;
    }

    /**
     * Writes every value of this account into the account store and lists the account there.
     */
    public void save(Preferences preferences) {
        // All fields are written together in one synchronous commit. A null string removes its
        // key, which then reads back as the same null default.
        preferences.getStore().edit()
                .putLong(key("id"), id)
                .putInt(key("accountNumber"), accountNumber)
                .putString(key("email"), email)
                .putInt(key("brand"), brand)
                .putString(key("euebrand"), euebrand)
                .putString(key("testgroups"), testgroupString)
                .putBoolean(key("firstLogin"), firstLogin)
                .putBoolean(key("usingOAuth"), usingOAuth)
                .putInt(key("advertisementStatus"), advertisementStatus)
                .putInt(key("payMailStatus"), payMailStatus)
                .putBoolean(key("oneInboxActive"), oneInboxActive)
                .putBoolean(key("oneInboxChosen"), oneInboxChosen)
                .putBoolean(key("hasUsedOneInbox"), hasUsedOneInbox)
                .putBoolean(key("trackAndTraceActive"), trackAndTraceActive)
                .putBoolean(key("ordersCategoryActive"), ordersCategoryActive)
                .putBoolean(key("smartInboxNewsletterActive"), smartInboxNewsletterActive)
                .putBoolean(key("socialMediaCategoryActive"), socialMediaCategoryActive)
                .putBoolean(key("newsletterWebViewActive"), newsletterWebViewActive)
                .putString(key("newsletterWebViewUri"), newsletterWebViewUri)
                .putBoolean(key("smartInboxFoldersCollapsed"), smartInboxFoldersCollapsed)
                .putBoolean(key("loadExternalContent"), loadExternalContent)
                .putBoolean(key("usingPush"), usingPush)
                .putBoolean(key("pgpEnabled"), pgpEnabled)
                .putString(key("spamFolderName"), spamFolderName)
                .putString(key("obfuscatedUserIdForIAP"), obfuscatedUserIdForIAP)
                .commit();
        // Listed only after the values are committed, so the uuid list does not name the account
        // before its values are stored. An account that is already listed is not added again.
        preferences.addToAccountList(this);
    }

    public String getUuid() {
        return uuid;
    }

    public long getId() {
        return id;
    }

    public int getAccountNumber() {
        return accountNumber;
    }

    /**
     * Pairs the uuid with the numeric id, which is -1 for an account loaded without a stored id.
     */
    public AccountId toAccountId() {
        return new AccountId(uuid, id);
    }

    public String getEmail() {
        return email;
    }

    /**
     * The login name, Android account and hashed id all derive from the email, so they change with
     * it.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /** The name shown for the account, which is its email address. */
    public String getLoginName() {
        return email;
    }

    public int getBrand() {
        return brand;
    }

    public void setBrand(int brand) {
        this.brand = brand;
    }

    public String getEuebrand() {
        return euebrand;
    }

    public void setEuebrand(String euebrand) {
        this.euebrand = euebrand;
    }

    public android.accounts.Account getAndroidAccount() {
        // A new object is built on each call from the current email.
        return new android.accounts.Account(email, ANDROID_ACCOUNT_TYPE);
    }

    /** The account's content URI, used as intent data so that intents of different accounts differ. */
    public Uri getContentUri() {
        // Example: uuid "u1" gives the prefix followed by "u1".
        return Uri.parse(CONTENT_URI_PREFIX + uuid);
    }

    /** Path of the account's mobile context (PAC), relative to the server's base URL. */
    public String getMobileContextEndpoint() {
        // Example: uuid "u1" gives "mobilecontext/u1".
        return "mobilecontext/" + uuid;
    }

    /** SHA-256 of the lower-case email address, as hex. */
    public String getHashedAccountId() {
        try {
            // SHA-256 is an algorithm every Java platform must provide, so the catch below turns a
            // checked exception that is not expected into an unchecked one.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Lowercasing makes addresses that differ only in case hash the same. A null email is
            // hashed as the text "null", because String.valueOf turns null into that word.
            byte[] hash = digest.digest(String.valueOf(email).toLowerCase().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Each byte becomes two hex digits, and a negative byte prints as its unsigned
                // value, for example -1 gives "ff". The 32 hash bytes therefore always give 64
                // characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getTestgroupString() {
        return testgroupString;
    }

    /** Replaces all test groups; null entries are left out, the rest is kept sorted and comma separated. */
    public void setTestgroups(Set<String> testgroups) {
        // The TreeSet sorts the names and drops duplicates: {"b", null, "a", "b"} gives "a,b",
        // while an empty set or one holding only nulls gives null. The set itself must not be
        // null, since it is iterated.
        TreeSet<String> sorted = new TreeSet<>();
        for (String testgroup : testgroups) {
            if (testgroup != null) {
                sorted.add(testgroup);
            }
        }
        testgroupString = sorted.isEmpty() ? null : String.join(",", sorted);
    }

    public boolean isFirstLogin() {
        return firstLogin;
    }

    public void setFirstLogin(boolean firstLogin) {
        this.firstLogin = firstLogin;
    }

    public boolean isUsingOAuth() {
        return usingOAuth;
    }

    public void setUsingOAuth(boolean usingOAuth) {
        this.usingOAuth = usingOAuth;
    }

    /** 0 = unknown, 1 = enabled, 2 = disabled. */
    public int getAdvertisementStatus() {
        return advertisementStatus;
    }

    /**
     * Stored as given; the 0 to 2 meanings in the getter's comment are not checked here.
     */
    public void setAdvertisementStatus(int advertisementStatus) {
        this.advertisementStatus = advertisementStatus;
    }

    /** 0 = unknown, 1 = pay mail, 2 = free mail. */
    public int getPayMailStatus() {
        return payMailStatus;
    }

    public void setPayMailStatus(int payMailStatus) {
        this.payMailStatus = payMailStatus;
    }

    public boolean isOneInboxActive() {
        return oneInboxActive;
    }

    public void setOneInboxActive(boolean oneInboxActive) {
        this.oneInboxActive = oneInboxActive;
    }

    public boolean isOneInboxChosen() {
        return oneInboxChosen;
    }

    public void setOneInboxChosen(boolean oneInboxChosen) {
        this.oneInboxChosen = oneInboxChosen;
    }

    public boolean hasUsedOneInbox() {
        return hasUsedOneInbox;
    }

    /**
     * One-way: nothing in this class clears the flag again.
     */
    public void setHasUsedOneInbox() {
        hasUsedOneInbox = true;
    }

    public boolean isTrackAndTraceActive() {
        return trackAndTraceActive;
    }

    public void setIsTrackAndTraceActive(boolean trackAndTraceActive) {
        this.trackAndTraceActive = trackAndTraceActive;
    }

    public boolean isOrdersCategoryActive() {
        return ordersCategoryActive;
    }

    public void setOrdersCategoryActive(boolean ordersCategoryActive) {
        this.ordersCategoryActive = ordersCategoryActive;
    }

    public boolean isSmartInboxNewsletterActive() {
        return smartInboxNewsletterActive;
    }

    public void setSmartInboxNewsletterActive(boolean smartInboxNewsletterActive) {
        this.smartInboxNewsletterActive = smartInboxNewsletterActive;
    }

    public boolean isSocialMediaCategoryActive() {
        return socialMediaCategoryActive;
    }

    public void setSocialMediaCategoryActive(boolean socialMediaCategoryActive) {
        this.socialMediaCategoryActive = socialMediaCategoryActive;
    }

    public boolean isNewsletterWebViewActive() {
        return newsletterWebViewActive;
    }

    public void setIsNewsletterWebViewActive(boolean newsletterWebViewActive) {
        this.newsletterWebViewActive = newsletterWebViewActive;
    }

    public String getNewsletterWebViewUri() {
        return newsletterWebViewUri;
    }

    public void setNewsletterWebViewUri(String newsletterWebViewUri) {
        this.newsletterWebViewUri = newsletterWebViewUri;
    }

    public boolean isSmartInboxFoldersCollapsed() {
        return smartInboxFoldersCollapsed;
    }

    public void setSmartInboxFoldersCollapsed(boolean smartInboxFoldersCollapsed) {
        this.smartInboxFoldersCollapsed = smartInboxFoldersCollapsed;
    }

    /**
     * Reads the loadExternalContent field, whose store key is "loadExternalContent".
     */
    public boolean isLoadExternalContentEnabled() {
        return loadExternalContent;
    }

    public void setLoadExternalContent(boolean loadExternalContent) {
        this.loadExternalContent = loadExternalContent;
    }

    public boolean isUsingPush() {
        return usingPush;
    }

    public void setUsingPush(boolean usingPush) {
        this.usingPush = usingPush;
    }

    public boolean isPgpEnabled() {
        return pgpEnabled;
    }

    /**
     * False unless set, both for a new account and for a stored one lacking the key.
     */
    public void setPgpEnabled(boolean pgpEnabled) {
        this.pgpEnabled = pgpEnabled;
    }

    public String getSpamFolderName() {
        return spamFolderName;
    }

    /**
     * A null name removes the stored key at the next save, which reads back as null.
     */
    public void setSpamFolderName(String spamFolderName) {
        this.spamFolderName = spamFolderName;
    }

    public String getObfuscatedUserIdForIAP() {
        return obfuscatedUserIdForIAP;
    }

    /**
     * Written under the key of the same name at the next save; null removes that key.
     */
    public void setObfuscatedUserIdForIAP(String obfuscatedUserIdForIAP) {
        this.obfuscatedUserIdForIAP = obfuscatedUserIdForIAP;
    }
}
