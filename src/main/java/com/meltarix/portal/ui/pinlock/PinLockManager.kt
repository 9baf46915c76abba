package com.meltarix.portal.ui.pinlock

/**
 * The app's PIN lock. The base activity gets it injected; this app has no PIN lock setting, so it
 * holds no state.
 */
class PinLockManager
