/*
 * Immutable record pairing an int field c with a token string.
 */
package dev.selrizo.cmdmc.system.websocket.msg;

public record AuthorisationMessage(int c, String token) {
}
