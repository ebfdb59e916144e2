/*
 * Immutable record holding a user's numeric id and name together.
 */
package dev.selrizo.cmdmc.system.link;

public record LinkInfoUser(long id, String name) {
}
