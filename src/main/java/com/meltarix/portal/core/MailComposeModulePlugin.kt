package com.meltarix.portal.core

/**
 * The app's side of the compose module. The compose screens are not part of this app, so the
 * module asks nothing of it yet.
 */
class MailComposeModulePlugin
