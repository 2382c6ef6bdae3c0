package net.jalsaza.math;

/**
 * Expression tree; the root (tag 0) holds the top-level tokens as its children.
 */
public class PTree {
	private static final String TAG = "JalsaZa.PTree";

	private PNode _root = new PNode();

	public void clear() { this._root = new PNode(); }

	public PNode getRoot() { return this._root; }

	/**
	 * Appends n as parent's last child; null stands for the root.
	 */
	public void addNode(PNode n, PNode parent) {
		((parent != null) ? parent : this._root).append(n);
	}

	public PNode getFirstChild(PNode parent) {
		return ((parent != null) ? parent : this._root).getFirstChild();
	}

	public void insertNodeBefore(PNode x, PNode n) { n.insertBefore(x); }

	/**
	 * Debug dump of the tree.
	 */
	public void print2Log() { this.print2Log(this._root, ""); }

	private void print2Log(PNode parent, String indent) {
		for (PNode n = parent.getFirstChild(); n != null; n = n.getNext()) {
			AtomUtils.logDebug(TAG, "%s[%s] tag=%d", indent, n.getLabel(), n.getTag());
			this.print2Log(n, indent + "  ");
		}
	}
}
