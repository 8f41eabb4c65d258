/*
 * Names the session steps that diagnostics report on, each with its payload string. CardEngine
 * reports VALIDATE, HELLO, BIND, AUTHENTICATE, RECOVER_BINDING, LIST_RECORDINGS, TRANSFER and
 * ACKNOWLEDGE.
 */
package dev.bridebex.evo.card

enum class CardDiagnosticStage(val wire: String) {
    SCAN("scan"),
    CONNECT("connect"),
    BOND("bond"),
    MTU("mtu"),
    DISCOVER_SERVICES("discover_services"),
    NOTIFY_REGISTER("notify_register"),
    SUBSCRIBE_EVT("subscribe_evt"),
    SUBSCRIBE_DATA("subscribe_data"),
    VALIDATE("validate"),
    HELLO("hello"),
    BIND("bind"),
    AUTHENTICATE("authenticate"),
    LIST_RECORDINGS("list_recordings"),
    TRANSFER("transfer"),
    ACKNOWLEDGE("acknowledge"),
    DISCONNECT("disconnect"),
    RECOVER_BINDING("recover_binding"),
    COMPLETE("complete"),
}
