package com.seldavex.companion.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import com.seldavex.companion.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityMainBindingTest {
    private fun inflate() = ActivityMainBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()))

    @Test
    fun inflateBindsEveryViewToItsField() {
        val binding = inflate()
        assertTrue(binding.root is ScrollView)
        for (field in ActivityMainBinding::class.java.fields) {
            val view = field.get(binding) as View
            assertEquals(field.name, R.id::class.java.getField(field.name).getInt(null), view.id)
            assertTrue(field.name, field.type.isInstance(view))
        }
    }

    @Test
    fun bindNamesTheMissingView() {
        val binding = inflate()
        (binding.logsText.parent as ViewGroup).removeView(binding.logsText)
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(binding.root) }
        assertEquals("Missing required view with ID: com.seldavex.companion:id/logsText", error.message)
    }
}
