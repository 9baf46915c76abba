package com.meltarix.portal.service

/**
 * Helper for the service that runs the user's mail actions; the base activity gets it injected.
 */
class UserActionServiceHelper
