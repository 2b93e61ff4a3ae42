package gov.nasa.giss.ui.table;

import gov.nasa.giss.graphics.AbstractColorTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

/**
 * Table cell renderer that draws a sample of an AbstractColorTable: its colors side by side,
 * outlined, on the cell's background. A cell whose value is not a color table is left empty.
 */
public class ColorTableCellRenderer extends JComponent implements TableCellRenderer {

	private static final long serialVersionUID = 1L;

	private static final int SAMPLE_WIDTH = 128;
	private static final int SAMPLE_HEIGHT = 12;
	private static final int PAD = 3;

	private AbstractColorTable ctable_;

	public ColorTableCellRenderer() {
		setOpaque(true);
		setPreferredSize(new Dimension(SAMPLE_WIDTH + 2*PAD, SAMPLE_HEIGHT + 2*PAD));
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column) {
		ctable_ = (value instanceof AbstractColorTable ? (AbstractColorTable)value : null);
		setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
		setToolTipText(ctable_ == null ? null : ctable_.getName());
		return this;
	}

	@Override
	protected void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (ctable_ == null) {
			return;
		}
		// The sample fills the cell less the border insets and padding, vertically centred.
		Insets ins = getInsets();
		int w = getWidth() - ins.left - ins.right - 2*PAD;
		int h = Math.min(SAMPLE_HEIGHT, getHeight() - ins.top - ins.bottom - 2*PAD);
		int x = ins.left + PAD;
		int y = ins.top + (getHeight() - ins.top - ins.bottom - h)/2;
		ctable_.paintSample(g, x, y, w, h);
		g.setColor(Color.GRAY);
		g.drawRect(x - 1, y - 1, w + 1, h + 1);
	}
}
