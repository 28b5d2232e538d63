package unnamed;

/**
 * Something sent on a link: stamped with the link's info, then turned into bytes.
 */
public abstract class Packet implements Message {

    /**
     * Added to the sequence when a Request writes its header; attach sets it before toBytes.
     */
    protected int linkInfo;

    public void attach(int linkInfo) {
        this.linkInfo = linkInfo;
    }

    public abstract byte[] toBytes();
}
