/*
 * Shows a tree of TreeNodes as a flat list. visibleNodes holds the rows: root's children in
 * depth-first order, each followed by its descendants while it is open, with each node's depth
 * recorded for indentation. Edits set dirty, and ensureRows rebuilds the rows on the next read, so
 * row indices are valid only after that call. Edits that shift rows save the focused node and then
 * focus the same node again, postponing that while isDeferred() is true. Parent rows get a plus or
 * minus box drawn over the base item.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TreeView extends ListView {
    public Roster owner;

    /**
     * The root itself is never a row. Its children form the top level.
     */
    public TreeNode root = new TreeNode(null);
    /**
     * Null until the first rebuild.
     */
    private Vector visibleNodes;

    private int rowHeight;
    private boolean dirty;
    /**
     * Pixels of indentation per depth level.
     */
    public int indent;
    public boolean showMarkers;

    /**
     * While true, select toggles a parent's expansion instead of firing command 4.
     */
    private boolean suspended;

    private TreeNode savedSelection;

    public TreeView() {
        super(null);
        dirty = false;
        indent = 6;
        showMarkers = true;
        suspended = true;
        // The root counts as open, so inserts and sorts directly under it mark the rows dirty.
        root.expanded = true;
        // Cached once and used for the marker indent in fillItem.
        rowHeight = getRowHeight();
        savedSelection = null;
        suspended = false;
    }

    private TreeNode getNodeAt(int row) {
        return (TreeNode) visibleNodes.elementAt(row);
    }

    private void ensureRows() {

        if (dirty || visibleNodes == null) {
            rebuildRows();
        }
    }

    public final TreeNode getSelectedNode() {
        // Uses the current rows without rebuilding. An out-of-range focus, such as -1, gives null.
        if (getFocusIndex() < 0 || getFocusIndex() >= visibleNodes.size()) {
            return null;
        } else {
            return getNodeAt(getFocusIndex());
        }
    }

    public final void setSelectedNode(TreeNode node) {
        // While deferred, the node is only remembered. restoreSelection applies it later.
        if (isDeferred()) {
            savedSelection = node;
            return;
        }

        ensureRows();
        if (getSelectedNode() == node) {
            return;
        }
        int rows = visibleNodes.size();
        for (int row = 0; row < rows; row++) {
            if (getNodeAt(row) == node) {
                setFocusIndex(row);
                return;
            }
        }

        // Expand every ancestor of the node so that it becomes visible
        Vector path = new Vector();
        // path receives the ancestors below root, deepest first, without the target. A top-level
        // node gives an empty path, so nothing changes.
        findPathTo(path, root, node);

        if (path.size() != 0) {
            int depth = path.size();
            {
                for (int level = 0; level < depth; level++) {
                    TreeNode atNode = (TreeNode) path.elementAt(level);
                    atNode.expanded = true;
                }

            }
            // After the rebuild the node is a row, so the recursive call finds it in its loop and
            // focuses it.
            rebuildRows();
            setSelectedNode(node);
            dirty = true;
            invalidate();
        }
    }

    /**
     * Ancestors are added while the recursion unwinds. For root, A, B, target the path is [B, A].
     * The result tells whether target lies under parent.
     */
    private boolean findPathTo(Vector path, TreeNode parent, TreeNode target) {
        for (int i = 0, total = parent.getChildCount(); i < total; i++) {
            TreeNode child = parent.getChild(i);
            if (child == target) {
                return true;
            }
            if (findPathTo(path, child, target)) {
                path.addElement(child);
                return true;
            }
        }
        return false;
    }

    protected final boolean handleSelect() {
        TreeNode node;
        if ((node = getSelectedNode()) == null) {
            return false;
        } else {
            if (suspended) {
                if (node.getChildCount() != 0) {
                    node.expanded = !node.expanded;
                    rebuildRows();
                    invalidate();
                }
                return false;
            } else {
                fire(getCommand(4));
                return true;
            }
        }
    }

    protected final boolean handlePointer(int i) {
        TreeNode node;

        if ((node = getSelectedNode()) == null) return false;
        // The tap zone grows with depth. With rowHeight 12, depth 2 and indent 6, values below 18
        // + 12 = 30 toggle the node.
        if (node.getChildCount() > 0 && i < 3 * getRowHeight() / 2 + node.depth * indent) {
            handleSelect();
            return true;
        } else {
            return false;
        }
    }

    protected final int getRowCount() {
        ensureRows();
        return visibleNodes.size();
    }

    private void rebuildRows() {
        // The vector is reused and emptied, and dirty is cleared before refilling.
        dirty = false;
        if (visibleNodes == null)
            visibleNodes = new Vector();
        visibleNodes.removeAllElements();
        int count = root.getChildCount();
        for (int position = 0; position < count; position++) {
            addNodeRows(root.getChild(position), 0);
        }

        updateLayout();
    }

    private void addNodeRows(TreeNode node, int depth) {
        visibleNodes.addElement(node);
        node.depth = depth;
        // A closed node adds its own row but none of its descendants' rows.
        if (node.isOpen()) {
            int count = node.getChildCount();
            for (int position = 0; position < count; position++) {
                addNodeRows(node.getChild(position), depth + 1);
            }
        }
    }

    protected final void fillItem(int index, ListItem item) {
        ensureRows();
        TreeNode node = getNodeAt(index);
        Roster.describe(node, item);
        item.indent = node.depth * indent;
        if (showMarkers && node.getChildCount() != 0) {
            // For a parent row with depth 2, indent 6 and rowHeight 16, the indent is 12 + 12 =
            // 24.
            item.indent += 3 * rowHeight / 4;
        }
    }

    protected final void paintItem(Graphics g, int index, int x, int top, int width, int bottom, int flags) {
        ensureRows();
        super.paintItem(g, index, x, top, width, bottom, flags);
        if (showMarkers) {
            TreeNode node = getNodeAt(index);
            int nodeX = x + node.depth * indent;
            int nodeHeight = bottom - top;
            int markerSize;
            // The marker is two thirds of the row height, at least 7 pixels. A 20-pixel row gives
            // 13.
            if ((markerSize = (nodeHeight << 1) / 3) < 7)
                markerSize = 7;
            // An odd size leaves a centre pixel for the lines, so an 18-pixel row gives 12,
            // reduced to 11.
            if (markerSize % 2 == 0)
                markerSize--;
            // Box with a minus sign, plus a vertical bar while collapsed
            if (node.getChildCount() != 0) {
                int markerY = (top + bottom - markerSize) / 2;
                int oldColor = g.getColor();
                g.setColor(0x808080);
                g.drawRect(nodeX, markerY, markerSize - 1, markerSize - 1);
                int centerX = nodeX + markerSize / 2;
                int centerY = markerY + markerSize / 2;
                // The minus bar is inset 2 pixels from each side of the box. The vertical bar is
                // added only while the node is closed.
                g.drawLine(nodeX + 2, centerY, nodeX + markerSize - 3, centerY);
                if (!node.isOpen())
                    g.drawLine(centerX, markerY + 2, centerX, markerY + markerSize - 3);
                g.setColor(oldColor);
            }
        }
    }

    public final TreeNode addChild(TreeNode parent, Object data) {
        // A null parent means the top level.
        if (parent == null)
            parent = root;
        TreeNode newNode = new TreeNode(data);
        parent.add(newNode);
        dirty = true;
        invalidate();
        return newNode;
    }

    private TreeNode findParent(TreeNode root, TreeNode node) {
        // Depth-first search that also tests the starting node itself. The result is null when
        // node is not in the tree.
        if (root.indexOf(node) != -1) {
            return root;
        }
        int count = root.getChildCount();
        for (int position = 0; position < count; position++) {
            TreeNode found;
            if ((found = findParent(root.getChild(position), node)) != null) {
                return found;
            }
        }
        return null;
    }

    public final boolean removeNode(TreeNode node) {
        saveSelection();

        TreeNode parent;
        if ((parent = findParent(root, node)) == null) {
            return false;
        }
        int position;
        if ((position = parent.indexOf(node)) == -1) {
            return false;
        }

        // The rows are stale from here until marked dirty and rebuilt. restoreSelection then
        // refocuses the saved node at its new row.
        parent.remove(position);
        updateLayout();
        dirty = true;
        invalidate();
        restoreSelection();
        return true;
    }

    public final void sortChildren(TreeNode node) {
        saveSelection();

        if (node == null)
            node = root;
        // owner is passed through to the node's sort.
        node.sortChildren(owner);
        // A closed node's children are not rows, so sorting them needs no rebuild.
        if (node.isOpen()) {
            dirty = true;
            invalidate();
        }
        restoreSelection();
    }

    public final void insertChild(TreeNode parent, TreeNode newChild, int position) {
        if (parent == null)
            parent = root;
        saveSelection();
        parent.insert(newChild, position);
        if (parent.isOpen()) {
            dirty = true;
            invalidate();
        }
        restoreSelection();
    }

    public final void removeChild(TreeNode parent, int position) {
        if (parent == null)
            parent = root;
        saveSelection();
        // The child is removed from the children vector directly, by position.
        parent.children.removeElementAt(position);
        if (parent.isOpen()) {
            dirty = true;
            invalidate();
        }
        restoreSelection();
    }

    public static int indexOfChild(TreeNode parent, TreeNode child) {
        // A node with no children vector yields -1.
        if (parent.children == null) {
            return -1;
        } else {
            return parent.children.indexOf(child);
        }
    }

    public final void setExpanded(TreeNode node, boolean shouldExpand) {
        // Setting the current state again does nothing and leaves the rows as they are.
        if (node.expanded == shouldExpand) {
            return;
        } else {
            node.expanded = shouldExpand;
            dirty = true;
            invalidate();
            return;
        }
    }

    public final void refreshTree() {
        // The tree is emptied and rebuilt at once, and the scroll position is reset.
        root.clear();
        rebuildRows();
        updateLayout();
        resetScroll();
        invalidate();
    }

    private void saveSelection() {
        savedSelection = getSelectedNode();
    }

    protected final void onUnfocus() {
        restoreSelection();
    }

    private void restoreSelection() {
        // While deferred, savedSelection is kept for a later call, such as onUnfocus.
        if (isDeferred()) return;
        setSelectedNode(savedSelection);
        savedSelection = null;
    }

    public final TreeNode findNodeByData(TreeNode root, Object data) {
        if (root == null) root = this.root;
        // Data is compared by identity. The first match in preorder wins, and the search starts at
        // this.root when root is null.
        if (root.data == data) {
            return root;
        }
        int count = root.getChildCount();
        {
            for (int position = 0; position < count; position++) {
                TreeNode found = findNodeByData(root.getChild(position), data);
                if (found != null) {
                    return found;
                }
            }

        }
        return null;
    }
}
