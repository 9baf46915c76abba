/*
 * Builds the seal and brand icon URLs shown for mail from trusted senders. A cached per-account
 * instance loads URL templates from the account's PAC, fetched through its mail communicator. It
 * replaces "<resolution>" with pixel sizes scaled by the screen density, rounded up to a supported
 * bucket. For each message, initTrustedMailIcons then replaces "<uuid>" in the brand URL with the
 * message's logo id when branding is allowed. Failures while loading the PAC are logged and leave
 * the URLs null.
 */
package com.meltarix.portal.helper;

import android.content.Context;
import android.text.TextUtils;

import com.meltarix.portal.account.Account;
import com.meltarix.portal.android.lib.LoginException;
import com.meltarix.portal.android.lib.RequestException;
import com.meltarix.portal.android.lib.rest.PacExposer;
import com.meltarix.portal.android.mail.account.data.AccountUnavailableException;
import com.meltarix.portal.android.mail.mailsync.response.RestMessageHeaderResponse;
import com.meltarix.portal.core.exception.MessagingException;
import com.meltarix.portal.injection.ComponentProvider;
import com.meltarix.portal.model.TrustedIconUrl;

import java.util.Arrays;
import java.util.LinkedList;

import timber.log.Timber;

/**
 * Trusted mail icons and API calls to retrieve corresponding icon url
 */
@SuppressWarnings("TypeMayBeWeakened")
public class TrustedIconUtils {

    private static final int TRUSTED_ICON_SIEGEL_WIDTH = 16;
    private static final int TRUSTED_ICON_SIEGEL_HEIGHT = 16;
    private static final int TRUSTED_ICON_BRAND_WIDTH = 88;
    private static final int TRUSTED_ICON_BRAND_HEIGHT = 16;

    /**
     * Kept in ascending order; getSupportedDensity relies on this to pick the smallest bucket that
     * is not below the device density.
     */
    private static LinkedList<Float> SUPPORTED_DENSITY = new LinkedList<>(
            Arrays.asList(1f, 1.5f, 2f, 3f, 4f));

    private static TrustedIconUtils trustedIconUtils = null;
    String trustedSealURL = null;
    String trustedBrandURL = null;
    private Account mAccount = null;
    /**
     * -1 marks the density as not yet computed; getDensityIndex fills it on first use from the
     * application context.
     */
    private float mDensityIndex = -1;

    TrustedIconUtils() {
    }

    /**
     * Loading the templates here means constructing an instance already requests the PAC.
     */
    TrustedIconUtils(Account account) {
        initTrustedIconUtils(account);
    }

    private float getDensityIndex() {
        if (mDensityIndex < 0) {
            mDensityIndex = getSupportedDensity(ComponentProvider.getApplicationComponent().getApplicationContext());
        }
        return mDensityIndex;
    }

    void initTrustedIconUtils(Account account) {
        this.mAccount = account;
        initTrustedDialogURLs(account);
    }

    public static synchronized TrustedIconUtils getInstance(Account account) {
        // A new instance, and so a new PAC request, is made whenever a different account is
        // passed; synchronized keeps concurrent callers from building duplicates.
        if ((trustedIconUtils == null) || !account.equals(trustedIconUtils.mAccount)) {
            trustedIconUtils = new TrustedIconUtils(account);
        }
        return trustedIconUtils;
    }

    /**
     * Example: device density 2.625 maps to the 3 bucket, giving "48x48" here and "264x48" from
     * getBrandSize.
     */
    String getSiegelSize() {
        return getTrustedIconSiegelWidth() + "x" + getTrustedIconSiegelHeight();
    }

    String getBrandSize() {
        return getTrustedIconBrandWidth() + "x" + getTrustedIconBrandHeight();
    }

    private int getTrustedIconSiegelWidth() {
        return (int) (TRUSTED_ICON_SIEGEL_WIDTH * getDensityIndex());
    }

    private int getTrustedIconSiegelHeight() {
        return (int) (TRUSTED_ICON_SIEGEL_HEIGHT * getDensityIndex());
    }

    private int getTrustedIconBrandWidth() {
        return (int) (TRUSTED_ICON_BRAND_WIDTH * getDensityIndex());
    }

    private int getTrustedIconBrandHeight() {
        return (int) (TRUSTED_ICON_BRAND_HEIGHT * getDensityIndex());
    }

    /**
     * Example: density 2.625 returns 3, and density 5 exceeds every bucket so the last entry, 4,
     * is returned.
     */
    float getSupportedDensity(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        for (Float supportedDensity : SUPPORTED_DENSITY) {
            if (supportedDensity >= density) {
                return supportedDensity;
            }
        }
        return SUPPORTED_DENSITY.getLast();
    }

    /**
     * Returns null for non-trusted senders and whenever any exception occurs. An empty seal URL,
     * for example after an earlier failed PAC fetch, triggers a reload before building, though the
     * seal URL can still be null afterwards.
     */
    public TrustedIconUrl initTrustedMailIcons(RestMessageHeaderResponse responseEntity) {
        String brandUrl = null;
        try {
            if (responseEntity.isTrustedSender()) {

                if (TextUtils.isEmpty(trustedSealURL)) {
                    initTrustedDialogURLs(mAccount);
                }
                brandUrl = buildBrandUrl(responseEntity, this.trustedBrandURL);
                return new TrustedIconUrl(trustedSealURL, brandUrl);
            }
        } catch (Exception e) {
            Timber.e(e, "iniTrustedMailIcons exception");
        }
        return null;
    }

    private String buildBrandUrl(RestMessageHeaderResponse responseEntity, String brandUrl) throws MessagingException {
        // A null or empty template is passed through unchanged, so no brand URL is produced.
        if (TextUtils.isEmpty(brandUrl)) {
            return brandUrl;
        }
        // Without security data or branding permission the brand URL is null, leaving only the
        // seal.
        if (responseEntity.getSecurity() == null || !isShowBrandLogoAllowed(responseEntity)) {
            return null;
        }
        String brandLogoId = null;
        if (responseEntity.getSecurity() != null) {
            brandLogoId = responseEntity.getSecurity().getLogoId();
        }
        if (brandLogoId != null) {
            // When the message has no logo id, the "<uuid>" placeholder stays in the returned URL.
            brandUrl = brandUrl.replace("<uuid>", brandLogoId);
        }
        return brandUrl;
    }

    /**
     * Branding is allowed when either a legacy inbox brand URI is present or the brand-logo flag
     * is true; a null flag counts as false.
     */
    private boolean isShowBrandLogoAllowed(RestMessageHeaderResponse responseEntity) throws MessagingException {
        boolean showLogo = false;
        boolean showOldBrand = false;

        // buildBrandUrl calls this only when getSecurity() is not null.
        if (responseEntity.getSecurity().getTrustedSenderInboxMailBrandURI() != null) {
            showOldBrand = true;
        }

        if (responseEntity.getSecurity().getBrandLogo() != null && responseEntity.getSecurity().getBrandLogo()) {
            showLogo = true;
        }

        return showLogo || showOldBrand;
    }

    void initTrustedDialogURLs(Account account) {
        if (account != null) {
            PacExposer pac = getPac(account.getUuid());
            if (pac != null) {
                String trustedSealURLTemplate = pac.getSiegelLogoUri();
                String trustedBrandURLTemplate = pac.getBrandLogoUri();

                // An empty template leaves any URL built earlier untouched rather than clearing
                // it.
                if (!TextUtils.isEmpty(trustedSealURLTemplate)) {
                    this.trustedSealURL =
                            trustedSealURLTemplate.replace("<resolution>", getSiegelSize());
                }

                if (!TextUtils.isEmpty(trustedBrandURLTemplate)) {
                    this.trustedBrandURL =
                            trustedBrandURLTemplate.replace("<resolution>", getBrandSize());
                }
            }
        }
    }

    /**
     * Only these three failures are caught, logged and turned into null; any other exception
     * propagates to the caller.
     */
    PacExposer getPac(String accountUuid) {
        try {
            return ComponentProvider.getApplicationComponent()
                    .getMailCommunicatorProvider()
                    .getMailCommunicator(accountUuid)
                    .requestPAC();
        } catch (AccountUnavailableException e) {
            Timber.w(e, "Was not able to get a mail communicator");
        } catch (LoginException e) {
            Timber.w(e, "Was not able to login");
        } catch (RequestException e) {
            Timber.w(e, "Was not able to get context");
        }
        return null;
    }
}
