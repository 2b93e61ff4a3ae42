package net.schmunk.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

/**
 * A grid layout whose columns and rows take the size their components need rather than equal
 * sizes. Each component is added with an FGConstraint naming its cell. A column is as wide as its
 * widest single-column component, a row as tall as its tallest single-row component; a spanning
 * component widens the last column (or row) it spans if it needs more. Empty columns and rows
 * take no room and no gap. Width beyond the preferred width is shared among the columns in
 * proportion to their weights (none by default).
 */
public class FlexingGridLayout implements LayoutManager2 {

	private final int cols_, rows_, hgap_, vgap_;
	private final float[] colWeights_;
	private final Map<Component, FGConstraint> constraints_ = new HashMap<>();

	/**
	 * @param cols number of columns
	 * @param rows number of rows
	 * @param hgap pixels between occupied columns
	 * @param vgap pixels between occupied rows
	 */
	public FlexingGridLayout(int cols, int rows, int hgap, int vgap) {
		cols_ = cols;
		rows_ = rows;
		hgap_ = hgap;
		vgap_ = vgap;
		colWeights_ = new float[cols];
	}

	/** Share of the spare width given to the column, relative to the other columns' weights. */
	public void setColumnWeight(int col, float weight) {
		colWeights_[col] = weight;
	}

	@Override
	public void addLayoutComponent(Component c, Object constraint) {
		constraints_.put(c, (FGConstraint) constraint);
	}

	@Override
	public void addLayoutComponent(String name, Component c) {
		throw new IllegalArgumentException("FlexingGridLayout needs an FGConstraint for each component.");
	}

	@Override
	public void removeLayoutComponent(Component c) {
		constraints_.remove(c);
	}

	@Override
	public Dimension preferredLayoutSize(Container parent) {
		return layoutSize(parent, false);
	}

	@Override
	public Dimension minimumLayoutSize(Container parent) {
		return layoutSize(parent, true);
	}

	@Override
	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	@Override
	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	@Override
	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	@Override
	public void invalidateLayout(Container target) {}

	private Dimension layoutSize(Container parent, boolean minimum) {
		synchronized (parent.getTreeLock()) {
			int[] widths = new int[cols_];
			int[] heights = new int[rows_];
			boolean[] usedCols = new boolean[cols_];
			boolean[] usedRows = new boolean[rows_];
			measure(parent, minimum, widths, heights, usedCols, usedRows);
			Insets ins = parent.getInsets();
			return new Dimension(total(widths, usedCols, hgap_) + ins.left + ins.right,
					total(heights, usedRows, vgap_) + ins.top + ins.bottom);
		}
	}

	private static int total(int[] sizes, boolean[] used, int gap) {
		int sum = 0, n = 0;
		for (int i = 0; i < sizes.length; i++) {
			if (!used[i]) continue;
			sum += sizes[i];
			n++;
		}
		return sum + Math.max(0, n - 1) * gap;
	}

	/**
	 * Column widths and row heights from the components' sizes, single-cell components first and
	 * then the spanning ones.
	 */
	private void measure(Container parent, boolean minimum, int[] widths, int[] heights,
			boolean[] usedCols, boolean[] usedRows) {
		for (int pass = 0; pass < 2; pass++) {
			for (Component c : parent.getComponents()) {
				FGConstraint fgc = constraints_.get(c);
				if (fgc == null || !c.isVisible()) continue;
				for (int i = 0; i < fgc.colSpan_; i++) usedCols[fgc.col_ + i] = true;
				for (int i = 0; i < fgc.rowSpan_; i++) usedRows[fgc.row_ + i] = true;
				Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
				boolean spanning = fgc.colSpan_ > 1 || fgc.rowSpan_ > 1;
				if (pass == 0 && !spanning) {
					widths[fgc.col_] = Math.max(widths[fgc.col_], d.width);
					heights[fgc.row_] = Math.max(heights[fgc.row_], d.height);
				} else if (pass == 1 && spanning) {
					int w = spanSize(widths, fgc.col_, fgc.colSpan_, hgap_);
					if (d.width > w) widths[fgc.col_ + fgc.colSpan_ - 1] += d.width - w;
					int h = spanSize(heights, fgc.row_, fgc.rowSpan_, vgap_);
					if (d.height > h) heights[fgc.row_ + fgc.rowSpan_ - 1] += d.height - h;
				}
			}
		}
	}

	private static int spanSize(int[] sizes, int start, int span, int gap) {
		int sum = 0;
		for (int i = start; i < start + span; i++) sum += sizes[i];
		return sum + (span - 1) * gap;
	}

	@Override
	public void layoutContainer(Container parent) {
		synchronized (parent.getTreeLock()) {
			int[] widths = new int[cols_];
			int[] heights = new int[rows_];
			boolean[] usedCols = new boolean[cols_];
			boolean[] usedRows = new boolean[rows_];
			measure(parent, false, widths, heights, usedCols, usedRows);

			Insets ins = parent.getInsets();
			int availW = parent.getWidth() - ins.left - ins.right;
			int spare = availW - total(widths, usedCols, hgap_);
			float wsum = 0f;
			for (int i = 0; i < cols_; i++) if (usedCols[i]) wsum += colWeights_[i];
			if (spare > 0 && wsum > 0f) {
				int given = 0, last = -1;
				for (int i = 0; i < cols_; i++) {
					if (!usedCols[i] || colWeights_[i] <= 0f) continue;
					int extra = (int) (spare * (colWeights_[i] / wsum));
					widths[i] += extra;
					given += extra;
					last = i;
				}
				if (last >= 0) widths[last] += spare - given;
			}

			int[] xs = new int[cols_];
			int x = ins.left;
			for (int i = 0; i < cols_; i++) {
				xs[i] = x;
				if (usedCols[i]) x += widths[i] + hgap_;
			}
			int[] ys = new int[rows_];
			int y = ins.top;
			for (int i = 0; i < rows_; i++) {
				ys[i] = y;
				if (usedRows[i]) y += heights[i] + vgap_;
			}

			for (Component c : parent.getComponents()) {
				FGConstraint fgc = constraints_.get(c);
				if (fgc == null || !c.isVisible()) continue;
				int cellW = spanSize(widths, fgc.col_, fgc.colSpan_, hgap_);
				int cellH = spanSize(heights, fgc.row_, fgc.rowSpan_, vgap_);
				Dimension d = c.getPreferredSize();
				int w, cx;
				if (Double.isNaN(fgc.xAlign_)) {
					w = cellW;
					cx = xs[fgc.col_];
				} else {
					w = Math.min(d.width, cellW);
					cx = xs[fgc.col_] + (int) Math.round((cellW - w) * fgc.xAlign_);
				}
				int h = Math.min(d.height, cellH);
				int cy = ys[fgc.row_] + (int) Math.round((cellH - h) * fgc.yAlign_);
				c.setBounds(cx, cy, w, h);
			}
		}
	}
}
