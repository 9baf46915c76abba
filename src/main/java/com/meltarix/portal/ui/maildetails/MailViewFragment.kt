/*
 * Shows one mail and connects its screen to a MailViewFragmentViewModel, which is created per mail
 * id and folder through the application component. onCreate prepares the body download, gets the
 * view model and starts loading. onViewCreated binds the views and subscribes to the view model's
 * LiveData, each of which drives one part of the screen. The first current mail triggers read
 * marking, tracking and, when needed, the body download. Buttons, dialogs and menu items call back
 * into the view model, and most of the mail-changing menu actions finish the activity afterwards.
 * Fragment flags keep one-shot steps from repeating across LiveData updates.
 */
package com.meltarix.portal.ui.maildetails

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.os.BundleCompat
import androidx.core.view.MenuProvider
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.meltarix.portal.android.mail.mailsync.response.Loaded
import com.meltarix.portal.android.mail.types.FolderTypes
import com.meltarix.portal.cloud.CloudAppHandOver
import com.meltarix.portal.database.orm.MailFolder
import com.meltarix.portal.injection.ComponentProvider
import com.meltarix.portal.model.Folder
import com.meltarix.portal.tracking.MailTrackerSections
import com.meltarix.portal.ui.attachment.bottomview.AttachmentListItemRepresentation
import com.meltarix.portal.ui.attachment.preview.AttachmentSaveStatus
import com.meltarix.portal.ui.maildetails.viewitem.MailBodyItem
import com.meltarix.portal.ui.maildetails.viewitem.MailViewItem
import com.meltarix.portal.ui.maildetails.viewitem.PgpSignatureViewItem
import com.meltarix.portal.util.OpenedFrom
import com.meltarix.portal.util.viewmodel.observeEvent
import de.web.mobile.android.mail.R

/**
 * One mail: its header, its smart header, its body (the downloaded body in a web view, or the text
 * body), the loading view, messages, the external content hint, the read receipt question, the PGP
 * password question, signature line and key import, and the attachment list (each row offers its
 * actions), with a menu for the actions on the mail.
 */
class MailViewFragment : Fragment(), MenuProvider {

    /**
     * The getter is public and the setter private. It is assigned in onCreate, so reading it
     * earlier throws.
     */
    lateinit var viewModel: MailViewFragmentViewModel
        private set

    /**
     * Read from the arguments in onCreate. getLong gives 0 there if the key is absent.
     */
    private var mailId: Long = -1L
    /**
     * These flags are plain fragment fields, so a new fragment instance, for example after
     * recreation, starts them at false again.
     */
    private var bodyDownloadRequested = false
    /**
     * Set on the first non-null current mail, so read marking and the tracking calls happen once
     * per fragment instance.
     */
    private var mailShown = false
    /**
     * Limits the smart inbox teaser request to the first mail item this instance shows.
     */
    private var smartHeaderRequested = false
    /**
     * The last header item shown. print reads it and does nothing while it is still null.
     */
    private var currentItem: MailViewItem? = null

    /**
     * All view fields are bound in onViewCreated; touching them before that throws.
     */
    private lateinit var subjectView: TextView
    private lateinit var senderView: TextView
    private lateinit var toView: TextView
    private lateinit var dateView: TextView
    private lateinit var externalContentHint: View
    private lateinit var readReceiptQuestion: View
    private lateinit var bodyWebView: WebView
    private lateinit var bodyTextView: TextView
    private lateinit var attachmentsTitle: View
    private lateinit var attachmentsList: LinearLayout
    private lateinit var smartHeader: LinearLayout
    private lateinit var pgpSignature: TextView
    private lateinit var importKeyButton: View
    private lateinit var loadingView: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws if the fragment was not given arguments, which newInstance always sets.
        val arguments = requireArguments()
        mailId = arguments.getLong(ARG_MAIL_ID)
        val folder = BundleCompat.getParcelable(arguments, ARG_FOLDER, Folder::class.java)
        val component = ComponentProvider.getApplicationComponent()
        // On recreation the body download state is left as it is and is not prepared again.
        if (savedInstanceState == null) {
            // The body state is set to "downloading" before the view model reads the mail, so
            // the loading view stays up until the download below ends.
            component.mailBodyDownloader.prepareDownload(mailId)
        }
        // The factory closes over mailId and folder. ViewModelProvider calls it only when no view
        // model is stored for this fragment yet, so after recreation the existing instance is
        // returned and these values are not applied again.
        val factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory returns the mail view model whatever class
            // is asked for; only that class is requested here.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                component.createMailViewFragmentViewModel(mailId, folder) as T
        }
        viewModel = ViewModelProvider(this, factory)[MailViewFragmentViewModel::class.java]
        // This runs on every onCreate, also when the view model is reused. An absent key reads as
        // 0 and is passed to OpenedFrom.fromValue unchanged.
        viewModel.setFolderOfOrigin(OpenedFrom.fromValue(arguments.getInt(ARG_OPENED_FROM)))
        // Called on each onCreate, including after recreation when the view model already holds
        // the mail.
        viewModel.loadMail()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.mail_view_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireViewById throws if an id is missing from the layout, so a layout change fails
        // here rather than later.
        subjectView = ViewCompat.requireViewById(view, R.id.mail_view_subject)
        senderView = ViewCompat.requireViewById(view, R.id.mail_view_sender)
        toView = ViewCompat.requireViewById(view, R.id.mail_view_to)
        dateView = ViewCompat.requireViewById(view, R.id.mail_view_date)
        externalContentHint = ViewCompat.requireViewById(view, R.id.mail_view_external_content_hint)
        readReceiptQuestion = ViewCompat.requireViewById(view, R.id.mail_view_read_receipt)
        bodyWebView = ViewCompat.requireViewById(view, R.id.mail_view_body_web)
        bodyTextView = ViewCompat.requireViewById(view, R.id.mail_view_body_text)
        attachmentsTitle = ViewCompat.requireViewById(view, R.id.mail_view_attachments_title)
        attachmentsList = ViewCompat.requireViewById(view, R.id.mail_view_attachments)
        loadingView = ViewCompat.requireViewById(view, R.id.mail_view_loading)
        smartHeader = ViewCompat.requireViewById(view, R.id.mail_view_smart_header)
        pgpSignature = ViewCompat.requireViewById(view, R.id.mail_view_pgp_signature)
        importKeyButton = ViewCompat.requireViewById(view, R.id.mail_view_import_key)

        // File access lets the web view load the downloaded body, which showBody loads by its URI.
        bodyWebView.settings.allowFileAccess = true
        bodyWebView.webViewClient = object : WebViewClient() {
            // Every navigation started from the body page, link clicks included, goes to openLink
            // and is handled outside the web view. Returning true keeps the body page in place.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                openLink(request.url)
                return true
            }
        }
        // Stores the external content choice for the mail and unblocks network images immediately
        // instead of waiting for the LiveData. It then starts the download of the inline
        // attachments.
        ViewCompat.requireViewById<Button>(view, R.id.mail_view_load_external_content).setOnClickListener {
            viewModel.setLoadExternalContentForMail()
            bodyWebView.settings.blockNetworkImage = false
            viewModel.triggerInlineAttachmentDownload()
        }
        importKeyButton.setOnClickListener { viewModel.downloadAndImportPublicKey() }
        ViewCompat.requireViewById<Button>(view, R.id.mail_view_read_receipt_send).setOnClickListener {
            // The question is hidden at once. The handled LiveData later hides it again and shows
            // the result toast.
            readReceiptQuestion.visibility = View.GONE
            viewModel.sendDispositionNotification()
        }
        ViewCompat.requireViewById<Button>(view, R.id.mail_view_read_receipt_deny).setOnClickListener {
            readReceiptQuestion.visibility = View.GONE
            viewModel.denyDispositionNotification()
        }
        // The provider is tied to the view lifecycle and is active only while RESUMED, so menu
        // callbacks only run while the views are bound.
        requireActivity().addMenuProvider(this, viewLifecycleOwner, Lifecycle.State.RESUMED)
        observeViewModel()
    }

    private fun observeViewModel() {
        val owner = viewLifecycleOwner
        // Each observer uses viewLifecycleOwner, so it is removed with the view and not duplicated
        // when the view is recreated.
        viewModel.getMailLiveData().observe(owner) { showMailItem(it) }
        viewModel.getCurrentMailLiveData().observe(owner) { mail ->
            if (mail == null) return@observe
            if (!mailShown) {
                mailShown = true
                viewModel.markMailAsRead()
                viewModel.trackTrustedMail()
                viewModel.trackPGAMail(mail.id)
            }
            // A body still marked BODY_DOWNLOADING, as prepareDownload set it in onCreate, starts
            // the download once. Later emissions during the download are ignored through the flag.
            if (mail.bodyDownloaded == MailBodyItem.BODY_DOWNLOADING && !bodyDownloadRequested) {
                bodyDownloadRequested = true
                viewModel.downloadEmailBody()
            }
            // Enabled items, the star title and the spam items all depend on the loaded mail, so
            // the menu is rebuilt on each mail change.
            requireActivity().invalidateOptionsMenu()
        }
        viewModel.getMailBodyItem().observe(owner) { showBody(it) }
        viewModel.getLoadingViewLiveData().observe(owner) {
            loadingView.visibility = if (it.isLoading) View.VISIBLE else View.GONE
        }
        // Null or 0 means there is no message; any other value is used as a string resource id.
        viewModel.getMessageLiveData().observe(owner) { messageId ->
            if (messageId != null && messageId != 0) {
                Toast.makeText(requireContext(), messageId, Toast.LENGTH_LONG).show()
            }
        }
        // The LiveData carries a View visibility constant, which is assigned unchanged.
        viewModel.getLoadExternalContentView().observe(owner) { externalContentHint.visibility = it }
        // True allows external content. False blocks network images in the body.
        viewModel.getLoadExternalContent().observe(owner) { bodyWebView.settings.blockNetworkImage = !it }
        // This only shows the question. The two buttons and the handled observer hide it.
        viewModel.getDispositionNotification().observe(owner) { show ->
            if (show == true) readReceiptQuestion.visibility = View.VISIBLE
        }
        // Any emission hides the question. True picks the sent text; false or null picks the
        // denied text.
        viewModel.getDispositionNotificationHandledLiveData().observe(owner) { sent ->
            readReceiptQuestion.visibility = View.GONE
            val message = if (sent == true) R.string.mail_view_read_receipt_sent else R.string.mail_view_read_receipt_denied
            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
        }
        // Rows are rebuilt from scratch, so a row's child index equals its position in the list.
        // The save status observer relies on this to find the row.
        viewModel.getAttachmentsLiveData().observe(owner) { attachments ->
            attachmentsList.removeAllViews()
            attachments.forEachIndexed { position, attachment ->
                attachmentsList.addView(TextView(requireContext()).apply {
                    text = attachment.name
                    setOnClickListener { chooseAttachmentAction(attachment, position) }
                })
            }
            // The title shows only when there is at least one row.
            attachmentsTitle.visibility = if (attachments.isEmpty()) View.GONE else View.VISIBLE
        }
        viewModel.getSaveAttachmentToFileStatusLiveData().observeEvent(owner) { (status, position) ->
            val row = attachmentsList.getChildAt(position) as? TextView ?: return@observeEvent
            // A row at this position exists, so the list it was built from has been delivered and
            // holds this position.
            val name = viewModel.getAttachmentsLiveData().value!![position].name
            // Each status replaces the row text. The success text also gets the saved file's path.
            row.text = when (status.status) {
                AttachmentSaveStatus.IN_PROGRESS -> getString(R.string.mail_view_attachment_saving, name)
                AttachmentSaveStatus.SUCCESS -> getString(R.string.mail_view_attachment_saved, name, status.file?.path)
                AttachmentSaveStatus.FAILURE -> getString(R.string.mail_view_attachment_not_saved, name)
            }
        }
        viewModel.getSaveToCloudLiveData().observeEvent(owner) { event ->
            if (!CloudAppHandOver.handOver(requireContext(), event)) {
                Toast.makeText(requireContext(), R.string.tus_upload_error_transfer_general, Toast.LENGTH_LONG).show()
            }
        }
        // Any emission opens the password dialog without an error message.
        viewModel.getAskForPasswordViewItemLiveData().observe(owner) { askForPassword(null) }
        // An error held from before the screen was recreated was shown then; each error is shown once.
        val shownError = viewModel.getDecryptionErrorLiveData().value
        // This is an identity check, so only a new error object reopens the dialog, with that
        // error's message.
        viewModel.getDecryptionErrorLiveData().observe(owner) { if (it !== shownError) askForPassword(getString(it.messageRes)) }
        // Each emission shows the signature line. The text is chosen by status and formatted with
        // the signer's user id as the argument.
        viewModel.getPgpSignatureLiveData().observe(owner) {
            pgpSignature.visibility = View.VISIBLE
            pgpSignature.text = getString(
                when (it.status) {
                    PgpSignatureViewItem.Status.NOT_SIGNED -> R.string.mail_view_pgp_not_signed
                    PgpSignatureViewItem.Status.VALID -> R.string.mail_view_pgp_signed
                    PgpSignatureViewItem.Status.INVALID -> R.string.mail_view_pgp_signature_invalid
                    PgpSignatureViewItem.Status.UNKNOWN_KEY -> R.string.mail_view_pgp_signer_unknown
                },
                it.signerUserId
            )
        }
        // This only makes the button visible; this fragment never hides it again.
        viewModel.getKeyImportWidgetLiveData().observe(owner) { importKeyButton.visibility = View.VISIBLE }
        // Confirming enables PGP on the account, saves the account to the preferences, then
        // downloads and imports the key. Without an account, only the download and import run.
        viewModel.getAskForPgpActivationView().observe(owner) {
            AlertDialog.Builder(requireContext())
                .setMessage(R.string.mail_view_pgp_activation)
                .setPositiveButton(R.string.mail_view_pgp_activate) { _, _ ->
                    viewModel.getAccount()?.let {
                        it.isPgpEnabled = true
                        it.save(ComponentProvider.getApplicationComponent().preferences)
                    }
                    viewModel.downloadAndImportPublicKey()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
        // Success lists the imported user ids joined with ", ". Failure shows the key-not-found
        // text.
        viewModel.getPgpKeyImportLiveData().observeEvent(owner) { event ->
            val message = if (event.success) {
                getString(R.string.mail_view_pgp_key_imported, event.userIds.joinToString())
            } else {
                getString(R.string.pgp_public_key_not_found)
            }
            Toast.makeText(requireContext(), message, Toast.LENGTH_LONG).show()
        }
        // Buttons are built only when the smart actions are Loaded. Any other loading state leaves
        // the header empty and hidden.
        viewModel.getSmartHeaderInfoLiveData().observeEvent(owner) { data ->
            smartHeader.removeAllViews()
            (data.smartActionsLoadingState as? Loaded)?.smartActions?.forEach { action ->
                smartHeader.addView(Button(requireContext()).apply {
                    text = action.label
                    setOnClickListener { openLink(Uri.parse(action.url)) }
                })
            }
            smartHeader.visibility = if (smartHeader.childCount == 0) View.GONE else View.VISIBLE
        }
        viewModel.getAttachmentErrorLiveData().observeEvent(owner) { messageId ->
            Toast.makeText(requireContext(), messageId, Toast.LENGTH_LONG).show()
        }
        // Unsubscribe URIs open through openLink, so they are also tracked as body link clicks.
        viewModel.getUnsubscribeUriEvent().observeEvent(owner) { uri -> openLink(Uri.parse(uri)) }
        // An inbox ad opened in the mail view: its sender, subject and promotion text.
        viewModel.getInboxAdLiveData().observe(owner) { ad ->
            senderView.text = ad.senderName
            subjectView.text = ad.subject
            bodyTextView.text = ad.promoText
            bodyTextView.visibility = View.VISIBLE
        }
    }

    /**
     * Runs on every emission of the mail LiveData. It fills the header and keeps the item for
     * print.
     */
    private fun showMailItem(item: MailViewItem) {
        currentItem = item
        subjectView.text = item.subject
        senderView.text = item.sender
        toView.text = getString(R.string.mail_view_to, item.to)
        dateView.text = formatDate(item.date)
        if (!smartHeaderRequested) {
            smartHeaderRequested = true
            // Requested only once per fragment instance, with the account's uuid, or null when
            // there is no account.
            viewModel.showSmartInboxTeaser(viewModel.getAccount()?.uuid, item)
        }
    }

    /** Asks for the account's PGP password, with [message] (the last decryption error) if any. */
    private fun askForPassword(message: String?) {
        // The field and checkbox are created fresh for each dialog, so a new dialog starts with
        // them empty and unchecked.
        val password = EditText(requireContext()).apply {
            id = android.R.id.edit
            // Masks the typed text as a password.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val keepPassword = CheckBox(requireContext()).apply {
            id = android.R.id.checkbox
            setText(R.string.mail_view_pgp_keep_password)
        }
        // A null message leaves the dialog without a message line. Decrypt passes the typed text
        // and the keep choice; cancel calls cancelDecryption.
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mail_view_pgp_password)
            .setMessage(message)
            .setView(LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                addView(password)
                addView(keepPassword)
            })
            .setPositiveButton(R.string.mail_view_pgp_decrypt) { _, _ ->
                viewModel.startDecrypting(password.text.toString(), keepPassword.isChecked)
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> viewModel.cancelDecryption() }
            .show()
    }

    /** Offers saving the attachment, saving it to the cloud and importing it as a public key. */
    private fun chooseAttachmentAction(attachment: AttachmentListItemRepresentation, position: Int) {
        // The list holds string resource ids, so a chosen entry maps back to its action by value.
        // Save is always the first entry; cloud and key import are added only when available.
        val actions = mutableListOf(R.string.mail_view_attachment_save)
        if (viewModel.isCloudFeatureAvailable()) actions.add(R.string.mail_view_attachment_save_to_cloud)
        if (viewModel.isAttachmentPublicKeyFile(attachment.contentType, attachment.name)) {
            actions.add(R.string.mail_view_pgp_import_key)
        }
        AlertDialog.Builder(requireContext())
            .setTitle(attachment.name)
            .setItems(actions.map { getString(it) }.toTypedArray()) { _, which ->
                when (actions[which]) {
                    R.string.mail_view_attachment_save -> viewModel.saveAttachmentOnDevice(attachment.attachmentId, position)
                    R.string.mail_view_attachment_save_to_cloud -> viewModel.saveToCloud(
                        attachment.attachmentId, attachment.attachmentUri, attachment.name, attachment.temporaryUri
                    )
                    else -> viewModel.openPublicKeyAttachment(attachment.attachmentId)
                }
            }
            .show()
    }

    private fun showBody(item: MailBodyItem) {
        // A present body URI goes to the web view. Otherwise the text content, or an empty string
        // when it is null, goes to the text view.
        if (item.bodyUri.isPresent) {
            bodyTextView.visibility = View.GONE
            bodyWebView.visibility = View.VISIBLE
            bodyWebView.loadUrl(item.bodyUri.value)
        } else {
            bodyWebView.visibility = View.GONE
            bodyTextView.visibility = View.VISIBLE
            bodyTextView.text = item.content.orEmpty()
        }
    }

    private fun openLink(uri: Uri) {
        // The click is tracked with the origin set in onCreate before the viewer starts.
        viewModel.trackMailBodyLinkClick(viewModel.getFolderOfOrigin())
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(requireContext(), uri.toString(), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * date is epoch milliseconds; the result shows date and time in the device's format.
     */
    private fun formatDate(date: Long): String =
        DateUtils.formatDateTime(requireContext(), date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)

    override fun onResume() {
        super.onResume()
        // Tells the view model the screen is in front. onPause clears this before super.onPause.
        viewModel.setFragmentVisible(true)
    }

    override fun onPause() {
        viewModel.setFragmentVisible(false)
        super.onPause()
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.mail_view_menu, menu)
    }

    /**
     * Items acting on the mail are disabled until it is loaded. With the mail loaded in the spam
     * folder, "no spam" shows and "spam" is hidden. In any other folder, "spam" shows only if a
     * spam folder is available.
     */
    override fun onPrepareMenu(menu: Menu) {
        val loaded = viewModel.getCurrentMail() != null
        // Null before the folder type is known, so the mail is then treated as not being in the
        // spam folder.
        val inSpamFolder = viewModel.folderTypeLiveData.value == FolderTypes.FOLDER_TYPE_SPAM
        menu.findItem(R.id.mail_view_menu_star).setTitle(
            if (viewModel.isStarred()) R.string.mail_view_action_unstar else R.string.mail_view_action_star
        )
        menu.findItem(R.id.mail_view_menu_spam).isVisible = loaded && !inSpamFolder && viewModel.isSpamFolderAvailable()
        menu.findItem(R.id.mail_view_menu_no_spam).isVisible = loaded && inSpamFolder
        menu.findItem(R.id.mail_view_menu_unsubscribe).isVisible = loaded && viewModel.isUnsubscribeableNewsletter
        listOf(
            R.id.mail_view_menu_star, R.id.mail_view_menu_mark_unread, R.id.mail_view_menu_delete,
            R.id.mail_view_menu_move, R.id.mail_view_menu_print
        ).forEach { menu.findItem(it).isEnabled = loaded }
    }

    override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            // Starring does not finish the activity. The menu refresh below updates the star
            // title.
            R.id.mail_view_menu_star -> viewModel.toggleStar()
            R.id.mail_view_menu_mark_unread -> {
                viewModel.markAsUnread()
                viewModel.trackMailAction(MailTrackerSections.MAILVIEW_MARK_UNREAD)
                // The action is handed to the view model before the activity closes.
                requireActivity().finish()
            }
            R.id.mail_view_menu_delete -> {
                viewModel.trackMailAction(MailTrackerSections.MAILVIEW_DELETE)
                viewModel.deleteMail()
                requireActivity().finish()
            }
            R.id.mail_view_menu_move -> chooseMoveTarget()
            R.id.mail_view_menu_spam -> {
                viewModel.trackMailAction(MailTrackerSections.MAILVIEW_SPAM)
                viewModel.markAsSpam()
                requireActivity().finish()
            }
            R.id.mail_view_menu_no_spam -> {
                viewModel.trackMailAction(MailTrackerSections.MAILVIEW_NO_SPAM)
                viewModel.markAsNoSpam()
                requireActivity().finish()
            }
            R.id.mail_view_menu_unsubscribe -> {
                viewModel.trackMailAction(MailTrackerSections.MAILVIEW_UNSUBSCRIBE)
                viewModel.unsubscribeFromNewsletter()
            }
            R.id.mail_view_menu_print -> print()
            else -> return false
        }
        // Runs for every handled item, including those whose activity is already finishing.
        requireActivity().invalidateOptionsMenu()
        return true
    }

    /** Offers the account's other folders (by folder type) as move targets. */
    private fun chooseMoveTarget() {
        // Without a loaded mail, no dialog is shown.
        val mail = viewModel.getCurrentMail() ?: return
        val folderRepository = ComponentProvider.getApplicationComponent().folderRepository
        // Looks up one folder per type for the mail's account, drops types with no folder and
        // drops the mail's own folder, keeping the MOVE_TARGET_TYPES order. Example: a mail in the
        // archive of an account that has inbox, archive and trash gives inbox then trash.
        val targets: List<MailFolder> = MOVE_TARGET_TYPES
            .mapNotNull { folderRepository.getMailFolder(mail.accountId, it) }
            .filter { it.id != mail.folderId }
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.mail_view_action_move)
            .setItems(targets.map { it.name }.toTypedArray()) { _, which ->
                viewModel.trackMailAction(MailTrackerSections.MAILVIEW_MOVE)
                // which is an index into targets, whose names were shown in the same order.
                viewModel.moveMail(targets[which].id)
                requireActivity().finish()
            }
            .show()
    }

    private fun print() {
        // Needs a header item that has been shown; before the first one, printing does nothing.
        val item = currentItem ?: return
        // The date is passed as the same formatted text the header shows.
        viewModel.printMail(item.subject, item.from, item.to, formatDate(item.date), requireActivity())
    }

    companion object {
        const val TAG = "MailViewFragment"
        private const val ARG_MAIL_ID = "mail_id"
        private const val ARG_FOLDER = "folder"
        private const val ARG_OPENED_FROM = "opened_from"

        /**
         * The folder types offered as move targets, in dialog order.
         */
        private val MOVE_TARGET_TYPES = listOf(
            FolderTypes.FOLDER_TYPE_INBOX, FolderTypes.FOLDER_TYPE_ARCHIVE, FolderTypes.FOLDER_TYPE_TRASH,
            FolderTypes.FOLDER_TYPE_SENT, FolderTypes.FOLDER_TYPE_DRAFTS
        )

        /**
         * This sets the arguments that onCreate requires and reads back.
         */
        @JvmStatic
        fun newInstance(mailId: Long, folder: Folder?, openedFrom: Int): MailViewFragment =
            MailViewFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_MAIL_ID, mailId)
                    // folder may be null; onCreate then reads it back as null.
                    putParcelable(ARG_FOLDER, folder)
                    putInt(ARG_OPENED_FROM, openedFrom)
                }
            }
    }
}
