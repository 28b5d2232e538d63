package unnamed;

/**
 * Orders a tree's rows: compare(a, b) below 0 puts a first.
 */
public abstract class ItemComparator {

    public abstract int compare(TreeNode a, TreeNode b);

    /**
     * After a fatal disconnect: every buddy offline, and group counts and order to match.
     */
    public static void reset() {
        Roster roster = Roster.instance();
        TreeNode root = roster.view.root;
        for (int i = 0; i < root.getChildCount(); i++) {
            TreeNode group = root.getChild(i);
            for (int j = 0; j < group.getChildCount(); j++) {
                ((Buddy) group.getChild(j).data).online = false;
            }
            ((Contact) group.data).setOffset(0, group.getChildCount());
            // Each group is sorted again after its flags change; one repaint follows at the end.
            roster.view.sortChildren(group);
        }
        roster.view.invalidate();
    }
}
