package gov.nasa.giss.ui.table;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * GissTable is a JTable drawn after the Yosemite {@link TableTheme}: the theme's grid lines and
 * grid colour, its foreground, and row backgrounds that cycle by row. Each rendered cell gets a
 * {@link GissTableCellBorder}.
 */
public class GissTable extends JTable {

	private static final long serialVersionUID = 1L;

	private final TableTheme theme_ = TableTheme.getMacosYosemiteTheme();

	public GissTable(TableModel model) {
		super(model);
		setFillsViewportHeight(true);
		setShowHorizontalLines(theme_.getShowHorizontalLines());
		setShowVerticalLines(theme_.getShowVerticalLines());
		setGridColor(theme_.getGridColor());
		setForeground(theme_.getForeground());
	}

	public TableTheme getTheme() {
		return theme_;
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		boolean selected = isCellSelected(row, column);
		if(!selected) {
			c.setBackground(theme_.getBackground(row));
			c.setForeground(theme_.getForeground());
		}
		if(c instanceof JComponent) {
			boolean focused = (getSelectionModel().getLeadSelectionIndex()==row
				&& getColumnModel().getSelectionModel().getLeadSelectionIndex()==column);
			((JComponent)c).setBorder(new GissTableCellBorder(this, row, column, selected, focused));
		}
		return c;
	}
}
