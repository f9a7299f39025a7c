/*
 * Checks the interpolation helpers under Robolectric, using worked values for plain, clamped and
 * integer lerps and the shape of each interpolator constant.
 */
package app.animation

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterpolatorsTest {
    @Test fun lerpsHoldOutsideTheWindowAndRoundTheOffset() {
        // 0 + (10 - 0) * 0.25 = 2.5.
        assertEquals(2.5f, Interpolators.lerp(0f, 10f, 0.25f), 1e-6f)
        // The window is 0.2 to 0.6; 0.4 lies halfway, giving 5. Below the window the result holds
        // at 0, and above it holds at 10.
        assertEquals(5f, Interpolators.clampedLerp(0f, 10f, 0.2f, 0.6f, 0.4f), 1e-6f)
        assertEquals(0f, Interpolators.clampedLerp(0f, 10f, 0.2f, 0.6f, 0.1f), 0f)
        assertEquals(10f, Interpolators.clampedLerp(0f, 10f, 0.2f, 0.6f, 0.7f), 0f)
        // 0 + 3 * 0.5 = 1.5 rounds to 2, and 10 + (4 - 10) * 0.5 = 7.
        assertEquals(2, Interpolators.lerpInt(0, 3, 0.5f))
        assertEquals(7, Interpolators.lerpInt(10, 4, 0.5f))
    }

    @Test fun interpolatorConstantsHaveTheirShapes() {
        assertEquals(0.3f, Interpolators.LINEAR.getInterpolation(0.3f), 1e-6f)
        assertEquals(0.75f, Interpolators.DECELERATE.getInterpolation(0.5f), 1e-6f)
        // Anticipate dips below 0 early on, overshoot passes 1 late, and the combined curve does
        // both yet ends at exactly 1.
        assertTrue(Interpolators.ANTICIPATE.getInterpolation(0.2f) < 0f)
        assertTrue(Interpolators.OVERSHOOT.getInterpolation(0.8f) > 1f)
        Interpolators.ANTICIPATE_OVERSHOOT.let {
            assertTrue(it.getInterpolation(0.1f) < 0f && it.getInterpolation(0.9f) > 1f)
            assertEquals(1f, it.getInterpolation(1f), 1e-6f)
        }
    }
}
