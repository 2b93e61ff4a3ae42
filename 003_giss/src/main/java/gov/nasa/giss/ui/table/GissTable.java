package gov.nasa.giss.ui.table;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * GissTable is a JTable drawn after a {@link TableTheme}: the theme's grid lines and grid
 * colour, its foreground, and row backgrounds that cycle by row. Each rendered cell gets a
 * {@link GissTableCellBorder}. With a null theme the look and feel's colours apply.
 */
public class GissTable extends JTable {

	private static final long serialVersionUID = 1L;

	private TableTheme theme_;

	/** Creates a table of the model with the Yosemite theme. */
	public GissTable(TableModel model) {
		this(model, TableTheme.getMacosYosemiteTheme());
	}

	/** Creates a table of the model with the given theme (null for none). */
	public GissTable(TableModel model, TableTheme theme) {
		super(model);
		setFillsViewportHeight(true);
		setTheme(theme);
	}

	/** Returns the theme, or null if the table has none. */
	public TableTheme getTheme() {
		return theme_;
	}

	/** Sets the theme (null for none) and applies its grid and foreground. */
	public void setTheme(TableTheme theme) {
		theme_ = theme;
		if(theme_!=null) {
			setShowHorizontalLines(theme_.getShowHorizontalLines());
			setShowVerticalLines(theme_.getShowVerticalLines());
			setGridColor(theme_.getGridColor());
			setForeground(theme_.getForeground());
		}
		repaint();
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component c = super.prepareRenderer(renderer, row, column);
		boolean selected = isCellSelected(row, column);
		if(theme_!=null && !selected) {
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
