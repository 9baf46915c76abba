package com.meltarix.portal

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.meltarix.portal.network.ServerSettings
import com.meltarix.portal.stubs.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Starts the app the way a launcher does (the manifest's MAIN/LAUNCHER activity, or -Dactivity=<class>) in
 * Robolectric, with the stub server of stubs/ as the mail service, and prints what is on screen; also writes
 * target/screen.png. Not a test (surefire leaves it out of the normal run), run it with:
 *   mvn -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        val app = RuntimeEnvironment.getApplication()
        val server = StubServer().start()
        // Set before any activity starts, so the app's first requests already go to the stub
        // server.
        ServerSettings.setBaseUrl(app, server.baseUrl)
        println("== stub server: ${server.baseUrl}")
        // -Dactivity names an activity class to start instead. Without it, the app must have a
        // launcher activity or the !! fails.
        val intent = System.getProperty("activity")?.let { Intent().setClassName(app, it) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // setup() takes the activity through create, start, resume and visible.
        var activity = start(intent)
        // An activity that hands on at its start (the launcher without an account) shows the next one.
        if (activity.isFinishing) shadowOf(activity).nextStartedActivity?.let { activity = start(it) }
        // Runs the tasks posted to the main looper so layout and posted work are done before the
        // dump.
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        println("== ${app.packageName} / ${activity.javaClass.name}: \"${activity.title}\" (${root.width}x${root.height})")
        dump(root, "")
        // createBitmap throws for a width or height of 0, so the root must have been laid out.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Relative to the working directory, which is the project directory under mvn.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screenshot: target/screen.png")
        server.close()
    }

    @Suppress("UNCHECKED_CAST")
    private fun start(intent: Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()

    private fun dump(v: View, indent: String) {
        // Invisible and gone views are skipped together with all their children.
        if (v.visibility != View.VISIBLE) return
        // Some ids have no resource entry name and make getResourceEntryName throw; such views are
        // printed without an id.
        val id = if (v.id != View.NO_ID) runCatching { " #" + v.resources.getResourceEntryName(v.id) }.getOrDefault("") else ""
        val text = (v as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { " \"$it\"" } ?: ""
        println("$indent${v.javaClass.simpleName}$id$text [${v.left},${v.top} ${v.width}x${v.height}]")
        // Compose content is a single view, so its texts come from the semantics tree, merged as
        // accessibility sees it.
        if (v is RootForTest) {
            for (node in v.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)) {
                val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString() ?: ""
                val desc = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString() ?: ""
                if (texts.isNotEmpty() || desc.isNotEmpty())
                    println("$indent  compose: " + listOf(texts, desc).filter { it.isNotEmpty() }.joinToString(" / ") + " ${node.boundsInRoot}")
            }
        }
        // Each level of children is indented by two more spaces.
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), "$indent  ")
    }
}
