package unnamed;

/**
 * A packet that the sending link numbers.
 */
public abstract class SequencedPacket extends Packet {

    /**
     * Written together with linkInfo into the sequence field of a Request header.
     */
    public int sequence;
}
