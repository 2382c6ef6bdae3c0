package net.jalsaza.math;

/**
 * Node of the expression tree: a label, a tag, some data and a list of children.
 */
public class PNode {
	private String _label = "";
	private int _tag = 0;
	private Object _data = null;
	private PNode _parent = null;
	private PNode _first = null;
	private PNode _last = null;
	private PNode _prev = null;
	private PNode _next = null;

	public PNode() { }

	public PNode(String Label) { this._label = Label; }

	public String getLabel() { return this._label; }
	public void setLabel(String Label) { this._label = Label; }
	public int getTag() { return this._tag; }
	public void setTag(int Tag) { this._tag = Tag; }
	public Object getData() { return this._data; }
	public void setData(Object Data) { this._data = Data; }
	public PNode getParent() { return this._parent; }
	public PNode getFirstChild() { return this._first; }
	public PNode getNext() { return this._next; }
	public PNode getPrev() { return this._prev; }
	public boolean hasChildren() { return this._first != null; }

	/**
	 * @return count of the children
	 */
	public int count() {
		int res = 0;
		for (PNode n = this._first; n != null; n = n._next)
			res++;
		return res;
	}

	/**
	 * @return count of all descendants
	 */
	public int countAll() {
		int res = 0;
		for (PNode n = this._first; n != null; n = n._next)
			res += 1 + n.countAll();
		return res;
	}

	/**
	 * Appends n as the last child.
	 */
	void append(PNode n) {
		n._parent = this;
		n._prev = this._last;
		n._next = null;
		if (this._last != null)
			this._last._next = n;
		else
			this._first = n;
		this._last = n;
	}

	private void unlink() {
		if (this._prev != null)
			this._prev._next = this._next;
		else if (this._parent != null)
			this._parent._first = this._next;
		if (this._next != null)
			this._next._prev = this._prev;
		else if (this._parent != null)
			this._parent._last = this._prev;
		this._parent = null;
		this._prev = null;
		this._next = null;
	}

	/**
	 * Unlinks this node with its subtree and appends it as p's last child.
	 */
	public void moveTo(PNode p) {
		this.unlink();
		p.append(this);
	}

	/**
	 * Unlinks all children.
	 * @return the first of them, still linked to its siblings
	 */
	public PNode detachNodes() {
		PNode first = this._first;
		this._first = null;
		this._last = null;
		return first;
	}

	/**
	 * Links x and the siblings after it behind p, under p's parent.
	 */
	public static void insertChildAfter(PNode x, PNode p) {
		PNode parent = p._parent;
		PNode after = p._next;
		PNode last = x;
		for (PNode n = x; n != null; n = n._next) {
			n._parent = parent;
			last = n;
		}
		p._next = x;
		x._prev = p;
		last._next = after;
		if (after != null)
			after._prev = last;
		else if (parent != null)
			parent._last = last;
	}

	/**
	 * Inserts x before this node, under the same parent.
	 */
	void insertBefore(PNode x) {
		x._parent = this._parent;
		x._prev = this._prev;
		x._next = this;
		if (this._prev != null)
			this._prev._next = x;
		else if (this._parent != null)
			this._parent._first = x;
		this._prev = x;
	}

	public void deleteChild(PNode n) {
		if (n._parent == this)
			n.unlink();
	}
}
