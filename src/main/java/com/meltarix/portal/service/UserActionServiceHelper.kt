package com.meltarix.portal.service

/**
 * Helper for the service that runs the user's mail actions. The base activity gets it injected;
 * nothing in this app calls it yet, so it holds no state.
 */
class UserActionServiceHelper
