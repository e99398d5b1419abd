package cn.garnelor.kkcamera

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsWithItsLayout() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("拍照", activity.findViewById<TextView>(R.id.modePhoto).text.toString())
        assertTrue(activity.findViewById<View>(R.id.modePhoto).isActivated)
    }
}
