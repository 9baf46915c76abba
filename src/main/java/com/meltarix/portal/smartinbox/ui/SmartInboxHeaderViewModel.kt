/*
 * Backs a smart inbox header in three ways: it computes a tracking label for newsletter mails
 * behind a feature flag, publishes whether an account's smart inbox permission is valid through
 * LiveData, and forwards mail and header-click events to the tracker. Folder type lookups and
 * single-mail tracking run on the injected background dispatcher. The permission read runs on
 * Dispatchers.IO and posts its result, so observers see a value only after checkSIPermission has
 * run.
 */
package com.meltarix.portal.smartinbox.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.meltarix.portal.account.Preferences
import com.meltarix.portal.android.lib.moduleintegrator.host.model.HostTrackerSection
import com.meltarix.portal.android.mail.tracking.MailModuleTracker
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.featuretoggle.FeatureEnum
import com.meltarix.portal.featuretoggle.FeatureManager
import com.meltarix.portal.helper.FolderHelper
import com.meltarix.portal.model.Folder
import com.meltarix.portal.ui.smartinbox.PermissionStatus
import com.meltarix.portal.ui.smartinbox.PermissionType
import com.meltarix.portal.ui.smartinbox.SmartInboxPermissionStore

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class SmartInboxHeaderViewModel(
    private val smartInboxPermissionStore: SmartInboxPermissionStore,
    private val preferences: Preferences,
    private val featureManager: FeatureManager,
    private val backgroundDispatcher: CoroutineDispatcher,
    private val tracker: MailModuleTracker
) : ViewModel() {

    /**
     * Stays unset until checkSIPermission finds both the account and a stored permission. If
     * either is missing, nothing is posted, so observers receive no value at all rather than
     * false.
     */
    private val _isSIPermissionsGivenLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val isSIPermissionsGivenLiveData: LiveData<Boolean> = _isSIPermissionsGivenLiveData

    /**
     * Return the view tracking label if the clicked mail has the following conditions :
     * <ul>
     *     <li>folder type is "newsletter"</li>
     *     <li>feature newsletter webview has been activated</li>
     * </ul>
     *
     * @param folder, the folder of the message opened
     * @param accountId, the accountId of the account
     * @return the tracking label which should be set for the web view enabled dimension value
     */
    fun getTrackingLabelForNewsletterWebview(
        folder: Folder,
        accountId: Long
    ): String = runBlocking(backgroundDispatcher) {
        // runBlocking holds the calling thread until the work on backgroundDispatcher finishes.
        // Example: a newsletter folder whose account has NEWSLETTER_WEB_VIEW active gives
        // "uivariant=NLWV". Any other folder type, or the flag being off, gives an empty label.
        // The folder check comes first, so the feature manager is not queried for non-newsletter
        // folders.
        if (isFolderTypeNewsletter(FolderHelper.getFolderType(folder)) && isNewsletterWebviewEnabled(
                accountId
            )
        ) {
            "uivariant=NLWV"
        } else {
            ""
        }
    }

    private fun isNewsletterWebviewEnabled(accountId: Long) =
        featureManager.isFeatureActivatedForAccount(
            accountId, FeatureEnum.NEWSLETTER_WEB_VIEW
        )

    fun checkSIPermission(accountId: Long) {
        viewModelScope.launch(Dispatchers.IO) {
            // postValue is needed because this block runs off the main thread. The result is true
            // only when the stored permission is SI_SMART_INBOX and its state is VALID.
            preferences.getAccount(accountId)?.let { account ->
                smartInboxPermissionStore.readPermission(
                    account.uuid,
                    PermissionType.SI_SMART_INBOX
                )?.let { permissionData ->
                    _isSIPermissionsGivenLiveData.postValue(permissionData.type == PermissionType.SI_SMART_INBOX &&
                            permissionData.state == PermissionStatus.VALID)
                }
            }
        }
    }

    suspend fun trackSingleMailAction(
        smartServiceShown: HostTrackerSection,
        folder: Folder,
        mailId: Long,
        accountId: Long,
        headerShownTrackingLabel: String
    ): Unit = withContext(backgroundDispatcher) {
        tracker.trackSingleMailAction(
            smartServiceShown,
            FolderHelper.getFolderType(folder),
            mailId,
            accountId,
            headerShownTrackingLabel,
        )
    }

    /**
     * Suspends the caller while FolderHelper resolves the type on the background dispatcher.
     */
    suspend fun getFolderType(folder: Folder): Int = withContext(backgroundDispatcher) {
        FolderHelper.getFolderType(folder)
    }

    /**
     * Unlike trackSingleMailAction, this calls the tracker on the caller's own thread.
     */
    fun onSmartHeaderClicked(folderType: Int) {
        tracker.onSmartHeaderClicked(folderType)
    }

    private fun isFolderTypeNewsletter(folderType: Int) =
        FolderTypes.FOLDER_TYPE_NEWSLETTER == folderType
}
