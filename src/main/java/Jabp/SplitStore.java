package Jabp;

import java.util.Vector;

/**
 * The parts of one Split transaction, in the order they were entered.
 */
class SplitStore extends Vector {

	void addSplit(Split s) {
		addElement(s);
	}

	Split getSplit(int i) {
		return (Split) elementAt(i);
	}
}
