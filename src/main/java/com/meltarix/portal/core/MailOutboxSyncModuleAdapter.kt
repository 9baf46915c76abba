package com.meltarix.portal.core

/**
 * The app's side of the outbox sync module. Outbox sync is not part of this app, so the module
 * asks nothing of it yet.
 */
class MailOutboxSyncModuleAdapter
