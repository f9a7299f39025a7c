/*
 * Runnable that, when run, recentres the given MainActivity on its location.
 */
package solutions.trilobite.geologymapslibrary

class ActivityRefresher(private val activity: MainActivity) : Runnable {

    override fun run() {
        MainActivity.triggerCentreOnLocation(activity)
    }
}
