package dev.selrizo.cmdmc.system.stats;

/**
 * Internal storage class to store and retrieve the remote server stats
 * @param available Available count
 * @param registered Registered count
 */
public record SearchStats(long available, long registered) {
}
