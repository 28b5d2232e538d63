/*
 * Checks TreeView's selection bookkeeping as rows are inserted and removed, the roster's sort of a
 * group's children and Contact's count suffix. Host is started once for the whole class. Nodes
 * hold Buddy objects made by the buddy helper, which uses the name as the id too. Focus indexes
 * count visible rows, with the group at row 0.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** TreeView selection across tree changes, the roster sort and group labels. */
public class TreeViewTest {

    @BeforeClass
    public static void start() throws Exception {
        Host.start();
    }

    private static Buddy buddy(String name, boolean online) {
        Buddy b = new Buddy(name, name);
        b.online = online;
        return b;
    }

    @Test
    public void selectionFollowsNodeAcrossInsertAndRemove() {
        TreeView tv = new TreeView();
        tv.owner = Roster.instance();
        TreeNode group = tv.addChild(null, new Contact("G"));
        TreeNode a = tv.addChild(group, buddy("A", false));
        TreeNode b = tv.addChild(group, buddy("B", false));
        // Selecting b expands its group. The rows are then G 0, A 1 and B 2, so the focus index is
        // 2.
        tv.setSelectedNode(b);
        assertTrue(group.expanded);
        assertSame(b, tv.getSelectedNode());
        assertEquals(2, tv.getFocusIndex());
        // Inserting C at the front gives the rows G, C, A, B, so B moves to 3. Removing A gives G,
        // C, B and brings it back to 2. B stays selected through both changes.
        tv.insertChild(group, new TreeNode(buddy("C", false)), 0);
        assertSame(b, tv.getSelectedNode());
        assertEquals(3, tv.getFocusIndex());
        assertTrue(tv.removeNode(a));
        assertSame(b, tv.getSelectedNode());
        assertEquals(2, tv.getFocusIndex());
        // A node that is not in the tree cannot be removed, and removeNode reports false.
        assertFalse(tv.removeNode(new TreeNode(null)));
    }

    @Test
    public void sortsOnlineFirstThenByName() {
        TreeNode group = new TreeNode(new Contact("G"));
        group.add(new TreeNode(buddy("Al", false)));
        group.add(new TreeNode(buddy("Zed", true)));
        group.add(new TreeNode(buddy("Bo", false)));
        // Zed, the only online buddy, comes first even though its name sorts last. Al and Bo, both
        // offline, keep name order.
        group.sortChildren(Roster.instance());
        String names = "";
        for (int i = 0; i < group.getChildCount(); i++) {
            names += ((Buddy) group.getChild(i).data).getName() + ",";
        }
        assertEquals("Zed,Al,Bo,", names);
    }

    @Test
    public void contactLabelShowsOffsetsUnlessDisabled() {
        Contact c = new Contact("G");
        // The suffix shows the two offsets as first/second.
        c.setOffset(3, 5);
        assertEquals("G (3/5)", c.getDisplayLabel());
        // A "1" in setting 130 hides the suffix. The finally block puts "0" back, so a failed
        // assertion does not leave the suffix off for other tests.
        Settings.put(130, "1");
        try {
            assertEquals("G", c.getDisplayLabel());
        } finally {
            Settings.put(130, "0");
        }
        // With a first offset of 0, the label is also just the name.
        c.setOffset(0, 5);
        assertEquals("G", c.getDisplayLabel());
    }
}
