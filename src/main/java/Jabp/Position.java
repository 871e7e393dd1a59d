package Jabp;

/**
 * One index entry of a store: the record's row (the view shows row size - 1 - index) and its byte
 * position in the data file.
 */
class Position {
	int index;
	int position;

	Position(int index, int position) {
		this.index = index;
		this.position = position;
	}
}
