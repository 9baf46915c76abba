/*
 * Gives eleven debug drawer sections one shared view factory: each subclass adds nothing and
 * inherits the base's blank view.
 */
package com.meltarix.portal.debug

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.palaima.debugdrawer.base.DebugModuleAdapter

/** The sections of the settings screen's debug drawer, each an empty view. */
abstract class DebugSection : DebugModuleAdapter() {
    /**
     * Creates a bare View from the inflater's context rather than inflating a layout, so parent is
     * unused and nothing gets attached to it.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup) = View(inflater.context)
}

class AdvertisementModule : DebugSection()
class AppSettingsModule : DebugSection()
class BadgesModule : DebugSection()
class JobsModule : DebugSection()
class LoginWizardModule : DebugSection()
class NewsletterModule : DebugSection()
class OneInboxModule : DebugSection()
class OtherModule : DebugSection()
class RatingTypeModule : DebugSection()
class Swipe2UpsellModule : DebugSection()
class Tracking2Module : DebugSection()
