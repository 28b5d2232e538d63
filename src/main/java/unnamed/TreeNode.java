/*
 * A tree node holding a data object and a child vector that is created on the first add or insert.
 * Children can be added, inserted, removed, found by identity and sorted. sortChildren builds a
 * new vector by inserting each child at the place findInsertIndex finds by binary search with an
 * ItemComparator, then swaps it in for the old one.
 */
package unnamed;

import java.util.Vector;

public final class TreeNode {
	// item value
	public Object data = null;

	/**
	 * Created on the first add; getChild and remove assume it exists, so check getChildCount
	 * first.
	 */
	protected Vector children = null;
	protected boolean expanded = false;
	protected int depth = 0;

	/**
	 * @param obj
	 *            data object
	 */
	protected TreeNode(Object obj) {
		this.data = obj;
	}

	/**
	 * Empties the vector but keeps it, so getChildCount returns 0 afterwards.
	 */
	protected final void clear() {
		if (this.children != null)
			this.children.removeAllElements();
	}

	public final boolean isOpen() {
		return this.expanded;
	}

	public final int getChildCount() {
		return this.children == null ? 0 : this.children.size();
	}

	public final TreeNode getChild(int index) {
		return (TreeNode) this.children.elementAt(index);
	}

	protected final TreeNode add(TreeNode itm) {
		if (this.children == null) {
			this.children = new Vector();
		}
		this.children.addElement(itm);

		return itm;
	}

	/**
	 * The index must lie between 0 and the child count, so the first insert must use 0.
	 */
	protected final void insert(TreeNode itm, int index) {
		if (this.children == null) {
			this.children = new Vector();
		}

		this.children.insertElementAt(itm, index);
	}

	protected final void remove(int index) {
		this.children.removeElementAt(index);
	}

	/**
	 * Matches by reference, not equals, and returns the first match.
	 */
	protected final int indexOf(TreeNode child) {
		if (this.children == null) {
			return -1;
		}
		int cnt = getChildCount();

		for (int i = 0; i < cnt; i++) {
			if (getChild(i) == child) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Needs elements already ordered by cmp; for [1, 3, 5] and 4 the ends compare above and below,
	 * the midpoint 3 compares below 4 and moves i1 to 1, and the result is i2 = 2.
	 */
	private static int findInsertIndex(Vector elements, TreeNode element, ItemComparator cmp) {
		int i, i1, i2, res1, res2, size;
		if ((size = elements.size()) == 0) {
			return 0;
		}

		i1 = 0;
		i2 = size - 1;

		res1 = cmp.compare(element, (TreeNode) elements.elementAt(i1));
		res2 = cmp.compare(element, (TreeNode) elements.elementAt(i2));

		if (res1 < 0) {
			return 0;
		}
		else if (res2 > 0) {
			return size;
		}

		do {
			i = (i1 + i2) / 2;
			int res = cmp.compare(element, (TreeNode) elements.elementAt(i));

			if (((res <= 0) && (res2 >= 0))
					|| ((res >= 0) && (res2 <= 0))) {
				i1 = i;
				res1 = res;

			} else {
				i2 = i;
				res2 = res;
			}

		} while ((i2 - i1) > 1);

		return res1 < 0 ? i1 : i2;
	}

	/**
	 * Each child goes into the new vector already in place, so the old order only affects where
	 * equal items land.
	 */
	protected final void sortChildren(ItemComparator cmp) {
		Vector sorted = new Vector();
		
		if (this.children == null) {
			return;
		}

		for (int i = 0, size = this.children.size(); i < size; i++) {
			TreeNode element = (TreeNode)this.children.elementAt(i);
			sorted.insertElementAt(element, findInsertIndex(sorted, element, cmp));
		}

		this.children = sorted;
	}
}
