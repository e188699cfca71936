/*
 * Maps Android key codes from an input device to the app's PadButton values by choosing one of a
 * few fixed tables. identify tests the vendor ID, the product ID and the lowercased device name in
 * a fixed order, and the first branch that matches wins. The DualSense branch also picks its table
 * by SDK level and the Fire OS flag. Every table starts from the shared direction map. The
 * returned confirmed flag decides whether ControllerSupport.profile goes on to consult the SDL
 * controller database.
 */
package br.com.lanletia.fliper

import android.os.Build
import android.view.KeyEvent

/**
 * Tabelas de mapeamento de cada família de controle para [PadButton],
 * então o restante do fliper não depende do fabricante.
 */
object ControllerProfiles {

    // IDs de fabricante USB.
    private const val SONY: Int = 0x054C
    private const val MICROSOFT: Int = 0x045E
    /**
     * Used only together with SWITCH_PRO_IDS, so other devices from this vendor fall through to
     * later branches.
     */
    private const val NINTENDO: Int = 0x057E
    /**
     * Not enough on its own: the Stadia branch also needs "stadia" in the name.
     */
    private const val GOOGLE: Int = 0x18D1
    /**
     * Any product from this vendor matches, whatever its product ID.
     */
    private const val LOGITECH: Int = 0x046D
    /**
     * Matches any product from this vendor, and so does an "8bitdo" name with any vendor.
     */
    private const val EIGHTBITDO: Int = 0x2DC8

    /**
     * Checked only when the vendor is SONY, while a name containing "dualsense" matches with any
     * IDs.
     */
    private val DUALSENSE_IDS = setOf(0x0CE6, 0x0DF2)

    /**
     * Reached only when the DualSense branch did not match.
     */
    private val DUALSHOCK4_IDS = setOf(0x05C4, 0x09CC, 0x0BA0)
    /**
     * A name containing "pro controller" also selects this family without this ID.
     */
    private val SWITCH_PRO_IDS = setOf(0x2009)

    // Direcionais, comuns a todas as tabelas.
    private val DIRECTIONS = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to PadButton.UP,
        KeyEvent.KEYCODE_DPAD_DOWN to PadButton.DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to PadButton.LEFT,
        KeyEvent.KEYCODE_DPAD_RIGHT to PadButton.RIGHT,
    )

    /** Layout Xbox. */
    val STANDARD = DIRECTIONS + mapOf(
        KeyEvent.KEYCODE_BUTTON_A to PadButton.SOUTH,
        KeyEvent.KEYCODE_BUTTON_B to PadButton.EAST,
        KeyEvent.KEYCODE_BUTTON_X to PadButton.WEST,
        KeyEvent.KEYCODE_BUTTON_Y to PadButton.NORTH,
        KeyEvent.KEYCODE_BUTTON_L1 to PadButton.L1,
        KeyEvent.KEYCODE_BUTTON_R1 to PadButton.R1,
        KeyEvent.KEYCODE_BUTTON_L2 to PadButton.L2,
        KeyEvent.KEYCODE_BUTTON_R2 to PadButton.R2,
        KeyEvent.KEYCODE_BUTTON_THUMBL to PadButton.L3,
        KeyEvent.KEYCODE_BUTTON_THUMBR to PadButton.R3,
        KeyEvent.KEYCODE_BUTTON_SELECT to PadButton.SELECT,
        KeyEvent.KEYCODE_BUTTON_START to PadButton.START,
        KeyEvent.KEYCODE_BUTTON_MODE to PadButton.MENU,
        KeyEvent.KEYCODE_BACK to PadButton.MENU,
    )

    /**
     * O DualSense antes do Android 12, fora do Fire OS, com os botões
     * deslocados em relação ao layout padrão.
     */
    val DUALSENSE_GENERIC = DIRECTIONS + mapOf(
        KeyEvent.KEYCODE_BUTTON_A to PadButton.WEST,
        KeyEvent.KEYCODE_BUTTON_B to PadButton.SOUTH,
        KeyEvent.KEYCODE_BUTTON_C to PadButton.EAST,
        KeyEvent.KEYCODE_BUTTON_X to PadButton.NORTH,
        KeyEvent.KEYCODE_BUTTON_Y to PadButton.L1,
        KeyEvent.KEYCODE_BUTTON_Z to PadButton.R1,
        KeyEvent.KEYCODE_BUTTON_L1 to PadButton.L2,
        KeyEvent.KEYCODE_BUTTON_R1 to PadButton.R2,
        KeyEvent.KEYCODE_BUTTON_L2 to PadButton.SELECT,
        KeyEvent.KEYCODE_BUTTON_R2 to PadButton.START,
        KeyEvent.KEYCODE_BUTTON_SELECT to PadButton.L3,
        KeyEvent.KEYCODE_BUTTON_START to PadButton.R3,
        KeyEvent.KEYCODE_BUTTON_THUMBL to PadButton.MENU,
        KeyEvent.KEYCODE_BUTTON_MODE to PadButton.MENU,
        KeyEvent.KEYCODE_BACK to PadButton.MENU,
    )

    /** O DualSense no Fire OS antes do Android 12. */
    val DUALSENSE_FIREOS7 = DIRECTIONS + mapOf(
        KeyEvent.KEYCODE_BUTTON_X to PadButton.WEST,
        KeyEvent.KEYCODE_BUTTON_A to PadButton.SOUTH,
        KeyEvent.KEYCODE_BUTTON_B to PadButton.EAST,
        KeyEvent.KEYCODE_BUTTON_C to PadButton.NORTH,
        KeyEvent.KEYCODE_BUTTON_Y to PadButton.L1,
        KeyEvent.KEYCODE_BUTTON_Z to PadButton.R1,
        KeyEvent.KEYCODE_BUTTON_L1 to PadButton.L2,
        KeyEvent.KEYCODE_BUTTON_R1 to PadButton.R2,
        KeyEvent.KEYCODE_BUTTON_L2 to PadButton.SELECT,
        KeyEvent.KEYCODE_BUTTON_R2 to PadButton.START,
        KeyEvent.KEYCODE_BUTTON_SELECT to PadButton.L3,
        KeyEvent.KEYCODE_BUTTON_START to PadButton.R3,
        KeyEvent.KEYCODE_BUTTON_MODE to PadButton.MENU,
        KeyEvent.KEYCODE_BACK to PadButton.MENU,
    )

    /** Os botões do controle remoto do Fire TV e do teclado. */
    private val REMOTE = DIRECTIONS + mapOf(
        KeyEvent.KEYCODE_DPAD_CENTER to PadButton.SOUTH,
        KeyEvent.KEYCODE_ENTER to PadButton.SOUTH,
        KeyEvent.KEYCODE_NUMPAD_ENTER to PadButton.SOUTH,
        KeyEvent.KEYCODE_ESCAPE to PadButton.EAST,
        KeyEvent.KEYCODE_BACK to PadButton.EAST,
        KeyEvent.KEYCODE_MENU to PadButton.MENU,
    )

    /**
     * @param isGamepad falso para teclados e controles remotos, que usam a
     *   tabela [REMOTE].
     */
    fun identify(
        vendorId: Int,
        productId: Int,
        name: String,
        sdkInt: Int,
        isGamepad: Boolean = true,
        fireOs: Boolean = false,
    ): ControllerProfile {
        // Lowercasing makes every name test case-insensitive. Example: "Xbox Wireless Controller"
        // from an unknown vendor is not exactly "wireless controller", contains no earlier
        // keyword, and lands on the "xbox" branch.
        val lower = name.lowercase()
        // Order decides overlaps. A device named "8BitDo Pro Controller" hits the 8BitDo branch
        // before the Switch Pro one, because that branch is tested first.
        return when {
            (vendorId == SONY && productId in DUALSENSE_IDS) || "dualsense" in lower -> {
                // Do Android 12 em diante vale o layout padrão.
                if (sdkInt >= Build.VERSION_CODES.S) {
                    // VERSION_CODES.S is Android 12, so any SDK from 31 up takes STANDARD as
                    // confirmed, even on Fire OS.
                    ControllerProfile(
                        ControllerFamily.DUALSENSE, "Controle PS5 (DualSense)", STANDARD, true,
                    )
                } else if (fireOs) {
                    // Perfil verificado no Fire OS.
                    ControllerProfile(
                        family = ControllerFamily.DUALSENSE,
                        label = "Controle PS5 (DualSense)",
                        keys = DUALSENSE_FIREOS7,
                        confirmed = true,
                        source = "perfil verificado no Fire TV",
                    )
                } else {
                    // Marked unconfirmed, so ControllerSupport.profile still tries the SDL
                    // database for a better layout.
                    ControllerProfile(
                        ControllerFamily.DUALSENSE, "Controle PS5 (DualSense)", DUALSENSE_GENERIC, false,
                    )
                }
            }

            (vendorId == SONY && productId in DUALSHOCK4_IDS) || "wireless controller" == lower.trim() ->
                ControllerProfile(ControllerFamily.DUALSHOCK4, "Controle PS4 (DualShock 4)", STANDARD, true)

            "8bitdo" in lower || vendorId == EIGHTBITDO ->
                ControllerProfile(ControllerFamily.EIGHTBITDO, "8BitDo", STANDARD, true)

            (vendorId == NINTENDO && productId in SWITCH_PRO_IDS) || "pro controller" in lower ->
                ControllerProfile(ControllerFamily.SWITCH_PRO, "Controle Pro do Switch", STANDARD, false)

            // Confirmed only when the name contains "xinput". Other Logitech pads stay unconfirmed
            // and go on to the SDL lookup.
            vendorId == LOGITECH || "logitech" in lower ->
                ControllerProfile(ControllerFamily.LOGITECH, "Controle Logitech", STANDARD, confirmed = "xinput" in lower)

            // Tested after Logitech, so a Logitech name containing "xbox" still gets the Logitech
            // profile.
            vendorId == MICROSOFT || "xbox" in lower ->
                ControllerProfile(ControllerFamily.XBOX, "Controle Xbox", STANDARD, true)

            // Both conditions are required, so other devices from this vendor reach the generic
            // fallback.
            vendorId == GOOGLE && "stadia" in lower ->
                ControllerProfile(ControllerFamily.STADIA, "Controle Stadia", STANDARD, true)

            "luna" in lower ->
                ControllerProfile(ControllerFamily.LUNA, "Controle Luna", STANDARD, true)

            // Both non-gamepad branches give FIRE_REMOTE with REMOTE, and only the label differs.
            // isGamepad defaults to true, so adbProfile's "adb input" skips these branches and
            // gets the unconfirmed generic profile.
            !isGamepad && "remote" in lower ->
                ControllerProfile(ControllerFamily.FIRE_REMOTE, "Controle remoto do Fire TV", REMOTE, true)

            // Qualquer teclado que apareça.
            !isGamepad -> ControllerProfile(ControllerFamily.FIRE_REMOTE, "Teclado", REMOTE, true)

            else -> ControllerProfile(ControllerFamily.GENERIC, "Controle genérico", STANDARD, false)
        }
    }

    /**
     * ControllerSupport.profile adds the SDL keys to this map with "+". On a duplicate key the
     * right-hand map wins, so SDL entries replace the direction entries.
     */
    val STANDARD_DIRECTIONS: Map<Int, PadButton> = DIRECTIONS
}
