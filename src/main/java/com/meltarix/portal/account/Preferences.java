package com.meltarix.portal.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The accounts kept on the device and the app-wide account settings, stored in SharedPreferences.
 * One Account object is kept per stored account, so every caller sees the same instance.
 */
public class Preferences {

    private static final String STORE_NAME = "accounts";
    private static final String KEY_ACCOUNT_UUIDS = "accountUuids";
    private static final String KEY_NEXT_ACCOUNT_ID = "nextAccountId";
    private static final String KEY_LAST_USED_ACCOUNT_ID = "lastUsedAccountId";

    private final SharedPreferences store;
    /**
     * Loaded on first use. After that, every change goes through this map, so all callers share
     * the same Account objects.
     */
    private Map<String, Account> accounts;

    public Preferences(Context context) {
        store = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    SharedPreferences getStore() {
        return store;
    }

    private synchronized Map<String, Account> loadAccounts() {
        if (accounts == null) {
            accounts = new LinkedHashMap<>();
            // The list is stored as comma-joined uuids. Empty entries are skipped, so an empty or
            // missing list gives no accounts.
            String uuids = store.getString(KEY_ACCOUNT_UUIDS, "");
            for (String uuid : uuids.split(",")) {
                if (!uuid.isEmpty()) {
                    accounts.put(uuid, new Account(store, uuid));
                }
            }
        }
        return accounts;
    }

    /**
     * A new account with a fresh uuid and id; it is stored and listed once it is saved.
     */
    public synchronized Account newAccount() {
        // Ids start at 1. The counter is stored before the account is saved, so an account that is
        // created but never saved still uses up its id, and ids are never reused.
        long id = store.getLong(KEY_NEXT_ACCOUNT_ID, 1L);
        store.edit().putLong(KEY_NEXT_ACCOUNT_ID, id + 1).commit();
        return new Account(UUID.randomUUID().toString(), id, loadAccounts().size());
    }

    synchronized void addToAccountList(Account account) {
        Map<String, Account> all = loadAccounts();
        if (!all.containsKey(account.getUuid())) {
            all.put(account.getUuid(), account);
            // LinkedHashMap keeps insertion order, so the stored list and getAccounts both follow
            // the order in which accounts were added.
            store.edit().putString(KEY_ACCOUNT_UUIDS, String.join(",", all.keySet())).commit();
        }
    }

    /** Removes the account from the list and its values from the account store. */
    public synchronized void deleteAccount(Account account) {
        Map<String, Account> all = loadAccounts();
        all.remove(account.getUuid());
        // The list update and the removed values go out in one commit. The trailing dot in the
        // prefix keeps another account's keys from matching just because its uuid starts the same
        // way.
        SharedPreferences.Editor editor = store.edit().putString(KEY_ACCOUNT_UUIDS, String.join(",", all.keySet()));
        for (String key : store.getAll().keySet()) {
            if (key.startsWith(account.getUuid() + ".")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /** All stored accounts, in the order they were added. */
    public synchronized List<Account> getAccounts() {
        return new ArrayList<>(loadAccounts().values());
    }

    public List<Account> getAvailableAccounts() {
        return getAccounts();
    }

    public synchronized Account getAccount(String uuid) {
        return uuid == null ? null : loadAccounts().get(uuid);
    }

    public synchronized Account getAccount(long id) {
        for (Account account : loadAccounts().values()) {
            if (account.getId() == id) {
                return account;
            }
        }
        return null;
    }

    public long getLastUsedAccountId() {
        return getLastUsedAccountId(-1L);
    }

    public long getLastUsedAccountId(long defaultId) {
        return store.getLong(KEY_LAST_USED_ACCOUNT_ID, defaultId);
    }

    public void setLastUsedAccountId(long accountId) {
        // Written with apply, so unlike the account values this write finishes in the background.
        store.edit().putLong(KEY_LAST_USED_ACCOUNT_ID, accountId).apply();
    }
}
