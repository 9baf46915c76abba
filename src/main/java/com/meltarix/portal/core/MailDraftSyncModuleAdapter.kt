package com.meltarix.portal.core

/**
 * The app's side of the draft sync module. Draft sync is not part of this app, so the module asks
 * nothing of it yet.
 */
class MailDraftSyncModuleAdapter
