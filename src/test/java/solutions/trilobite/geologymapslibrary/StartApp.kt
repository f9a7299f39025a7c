/*
 * Boots the app under Robolectric as the launcher would and prints what the main screen holds:
 * each spinner's entries, the map's type, camera, tile overlays, markers and polylines, and any
 * screens started on top of it. The launch intent names the activity class, which is built, set up
 * and cast to MainActivity, so this only runs while the launcher activity is MainActivity. The
 * main looper is drained before anything is read.
 */
package solutions.trilobite.geologymapslibrary

import android.content.Intent
import android.os.Looper
import android.widget.Spinner
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host (Robolectric) from the launcher intent and prints the main screen.
 * Not a test: run it with `mvn -B test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // The `!!` stops the run if the manifest declares no launcher activity for this package.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get() as MainActivity
        // Idling runs the work the activity posted during setup, so the spinners and map are read
        // in their loaded state.
        shadowOf(Looper.getMainLooper()).idle()

        println("Application: " + app.javaClass.name)
        println("Activity: " + activity.javaClass.name)
        for (id in listOf(R.id.mapSpinner, R.id.overlaySpinner, R.id.featureSpinner, R.id.menuSpinner)) {
            val spinner = activity.findViewById<Spinner>(id)
            // Each entry comes from getDropDownView, the row as shown in the open list; the cast
            // assumes every row is a TextView.
            val entries = (0 until spinner.adapter.count).map {
                (spinner.adapter.getDropDownView(it, null, spinner) as TextView).text
            }
            println(activity.resources.getResourceEntryName(id) + ": " + entries)
        }
        val map = MainActivity.getMap(activity)!!
        println("Map type: " + map.mapType + ", camera: " + map.cameraPosition.target + " zoom " + map.cameraPosition.zoom)
        println("Tile overlays: " + map.tileOverlays.size + ", markers: " + map.markers.map { it.title }
            + ", polylines: " + map.polylines.size)
        // generateSequence stops at the first null, so this drains every intent started since
        // setup, oldest first.
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { intent: Intent ->
            println("Started on top: " + (intent.component?.className ?: intent.action)
                + (intent.getStringExtra("sku")?.let { " sku=$it" } ?: ""))
        }
    }
}
