/*
 * Lists the failure categories a diagnostic can carry, each with the lowercase string written into
 * the payload. CardEngine picks one from an exception type, a result string or a response status.
 */
package dev.bridebex.evo.card

enum class CardDiagnosticError(val wire: String) {
    TIMEOUT("timeout"),
    DEVICE_UNREACHABLE("device_unreachable"),
    ALREADY_BOUND("already_bound"),
    NOT_PAIRING("not_pairing"),
    AUTH_FAILED("auth_failed"),
    BOND_FAILED("bond_failed"),
    GATT_FAILED("gatt_failed"),
    NOTIFICATION_REGISTRATION("notification_registration"),
    MTU_FAILED("mtu_failed"),
    UNSUPPORTED("unsupported"),
    DECODE_FAILED("decode_failed"),
    CONFLICT("conflict"),
    NOT_FOUND("not_found"),
    CANCELLED("cancelled"),
    PERMISSION_DENIED("permission_denied"),
    OTHER("other"),
}
