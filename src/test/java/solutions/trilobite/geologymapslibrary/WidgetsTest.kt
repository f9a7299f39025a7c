/*
 * Checks that NiceSpinner reports a selection when the same position is selected again, through
 * either setSelection overload, and that TextViewUbuntu uses MainActivity.regularFont. The spinner
 * is added to a started main screen so that it is attached and laid out.
 */
package solutions.trilobite.geologymapslibrary

import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WidgetsTest {
    @Before fun setUp() = TestSupport.reset()

    @Test fun niceSpinnerFiresAgainForTheSameItem() {
        val activity = TestSupport.startMain()
        // Robolectric's spinner also calls the listener from setSelection(int), with no view: only
        // calls with the selected view (the framework's and NiceSpinner's) are counted.
        val picked = ArrayList<Int>()
        val spinner = NiceSpinner(activity, null).apply {
            adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, listOf("a", "b", "c"))
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(p: AdapterView<*>?, v: View?, position: Int, id: Long) { if (v != null) picked.add(position) }
                override fun onNothingSelected(p: AdapterView<*>?) {}
            }
        }
        activity.addContentView(spinner, android.view.ViewGroup.LayoutParams(200, 100))
        TestSupport.idle()
        // Clearing drops any selections reported while the spinner was attached and laid out.
        picked.clear()
        spinner.setSelection(1, false)
        TestSupport.idle()
        assertEquals(listOf(1), picked)
        // Reselecting position 1 through each overload should report it once more, giving [1, 1,
        // 1].
        spinner.setSelection(1)
        spinner.setSelection(1, true)
        TestSupport.idle()
        assertEquals(listOf(1, 1, 1), picked)

        // before any listener is set, the same item again is no error
        val bare = NiceSpinner(activity, null)
        bare.setSelection(bare.selectedItemPosition)
        bare.setSelection(bare.selectedItemPosition, true)
    }

    @Test fun textViewUbuntuTakesTheRegularFont() {
        // assertSame requires the very same Typeface instance, not just an equal one.
        assertSame(MainActivity.regularFont, TextViewUbuntu(TestSupport.context, null).typeface)
    }
}
