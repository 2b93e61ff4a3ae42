package net.schmunk.ui;

/**
 * Where a component goes in a FlexingGridLayout: its cell (column, row), how many columns and rows
 * it spans, and optionally how it is aligned in its cell. Without an alignment the component
 * fills the width of its cell; with one it keeps its preferred width and sits at that fraction of
 * the spare width (0 left, 0.5 centre, 1 right). Vertically it keeps its preferred height and sits
 * at the vertical alignment (default centre).
 */
public class FGConstraint {

	/** Marks an alignment that was not given. */
	static final double FILL = Double.NaN;

	final int col_, row_, colSpan_, rowSpan_;
	final double xAlign_, yAlign_;

	public FGConstraint(int col, int row) {
		this(col, row, 1, 1, FILL, 0.5);
	}

	public FGConstraint(int col, int row, double xAlign) {
		this(col, row, 1, 1, xAlign, 0.5);
	}

	public FGConstraint(int col, int row, int colSpan, int rowSpan) {
		this(col, row, colSpan, rowSpan, FILL, 0.5);
	}

	public FGConstraint(int col, int row, int colSpan, int rowSpan, double xAlign, double yAlign) {
		col_ = col;
		row_ = row;
		colSpan_ = colSpan;
		rowSpan_ = rowSpan;
		xAlign_ = xAlign;
		yAlign_ = yAlign;
	}
}
