package br.com.lanletia.fliper

/**
 * STADIA, LUNA and FIRE_REMOTE have no name table, so buttonName uses GENERIC's.
 */
enum class ControllerFamily {
    DUALSHOCK4, DUALSENSE, XBOX, EIGHTBITDO, SWITCH_PRO, LOGITECH,
    STADIA, LUNA, FIRE_REMOTE,
    // Clone/genérico que nenhum perfil específico reconhece.
    GENERIC,
}
