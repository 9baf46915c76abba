package com.meltarix.portal.trackandtrace

/**
 * The app's side of the track and trace module. Its screens are not part of this app, so the
 * module asks nothing of it yet.
 */
class TrackAndTraceAdapter
