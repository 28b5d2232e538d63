package unnamed;

/**
 * An entry of the roster's tree: a group (kind 0) or a buddy (1 offline, 2 online).
 */
public interface ListEntry {

    int getKind();

    String getName();

    String getDisplayLabel();

    /**
     * An index into ListView's marks, -1 for none.
     */
    int getImageIndex(boolean isGroup);
}
