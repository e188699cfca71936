package br.com.lanletia.fliper

import android.view.KeyEvent
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ControllerRulesTest {

    /** Sem entrada pelos ids, a base casa pelo nome gravado no GUID e traduz os índices do SDL. */
    @Test fun sdlDbMatchesByTheNameInTheGuid() {
        val db = SdlGamepadDb(listOf(SdlGamepadDb.Entry("436c6f6e652050616400000000000000", "Clone Pad",
            mapOf("back" to "b4", "start" to "b6", "leftshoulder" to "b9", "dpup" to "b11", "rightshoulder" to "b20"))))
        val m = db.lookup(0x1234, 0x5678, 0, 0, "Clone Pad", emptyList())!!
        assertFalse(m.exact)
        assertEquals(mapOf(
            KeyEvent.KEYCODE_BUTTON_SELECT to PadButton.SELECT, KeyEvent.KEYCODE_BACK to PadButton.SELECT,
            KeyEvent.KEYCODE_BUTTON_START to PadButton.START, KeyEvent.KEYCODE_MENU to PadButton.START,
            KeyEvent.KEYCODE_BUTTON_L1 to PadButton.L1, KeyEvent.KEYCODE_DPAD_UP to PadButton.UP,
            KeyEvent.KEYCODE_BUTTON_1 to PadButton.R1), m.keys)
        // Nomes de menos de 6 letras não casam com nada.
        assertNull(db.lookup(0, 0, 0, 0, "Clone", emptyList()))
        assertNull(db.lookup(0, 0, 0, 0, "Other Pad", emptyList()))
        // A key with no GUID bit (BUTTON_13 on) leaves the button mask as it was: here, the hat's bits alone.
        val keys = BooleanArray(SdlGamepadDb.MASK_KEYS.size) { SdlGamepadDb.MASK_KEYS[it] == KeyEvent.KEYCODE_BUTTON_13 }
        assertEquals(0xF shl 11, SdlGamepadDb.buttonMask(keys, hasHat = true))
    }

    @Test fun profilesPickTheLayoutByIdsNameAndroidVersionAndFireOs() {
        val fire7 = ControllerProfiles.identify(0x054C, 0x0CE6, "Wireless Controller", 30, fireOs = true)
        assertEquals(ControllerFamily.DUALSENSE, fire7.family)
        assertTrue(fire7.confirmed)
        assertSame(ControllerProfiles.DUALSENSE_FIREOS7, fire7.keys)
        assertArrayEquals(intArrayOf(12), fire7.leftTriggerAxes)
        // No Fire OS 7 o L2 do DualSense chega pelo eixo 12.
        assertEquals(setOf(PadButton.L2), InputMapper(fire7).apply { onAxes(mapOf(12 to 0.6f)) }.pressed)

        val old = ControllerProfiles.identify(0x054C, 0x0CE6, "DualSense", 30)
        assertFalse(old.confirmed)
        assertEquals(PadButton.WEST, old.keys[KeyEvent.KEYCODE_BUTTON_A])
        val android12 = ControllerProfiles.identify(0x054C, 0x0CE6, "DualSense", 31)
        assertEquals(PadButton.SOUTH, android12.keys[KeyEvent.KEYCODE_BUTTON_A])
        assertArrayEquals(intArrayOf(17, 23), android12.leftTriggerAxes)

        val eightBitDo = ControllerProfiles.identify(0x045E, 0x0001, "8BitDo Xbox Edition", 30)
        assertEquals(ControllerFamily.EIGHTBITDO, eightBitDo.family)
        assertEquals("B", eightBitDo.buttonName(PadButton.SOUTH))
        assertFalse(ControllerProfiles.identify(0x046D, 0xC216, "Logitech Dual Action", 30).confirmed)
        assertTrue(ControllerProfiles.identify(0x046D, 0xC21D, "Logitech Gamepad F310 XInput", 30).confirmed)

        val remote = ControllerProfiles.identify(0x1949, 0x0404, "Fire TV Remote", 30, isGamepad = false)
        assertEquals(PadButton.EAST, remote.keys[KeyEvent.KEYCODE_BACK])
        assertEquals(ControllerFamily.GENERIC, ControllerProfiles.identify(0x1234, 1, "Remote Gamepad", 30).family)
    }

    @Test fun checklistNeedsBothSidesOfEachAxisAndIgnoresExtraButtons() {
        val c = ControllerChecklist()
        c.axes(mapOf(0 to 1f, 1 to 0.6f, 11 to 0.9f))
        c.axes(mapOf(0 to 0f, 1 to -0.6f, 11 to -0.7f))
        assertFalse(c.ok(ControllerChecklist.Stick.LEFT_X))
        assertFalse(c.ok(ControllerChecklist.Stick.LEFT_Y))
        assertTrue(c.ok(ControllerChecklist.Stick.RIGHT_X))
        c.press(PadButton.MENU)
        assertEquals(1, c.done)
        assertEquals(20, c.total)
    }
}
