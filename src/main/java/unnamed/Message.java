package unnamed;

/**
 * What a task is handed: a server Response or a peer PrefixedPacket.
 */
public interface Message {
}
