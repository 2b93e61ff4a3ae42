package gov.nasa.giss.panoply.prefsui;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.ui.table.ColorTableCellRenderer;
import gov.nasa.giss.ui.table.GissTable;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Read-only table whose column widths are sized once, at construction, to fit the header and the
 * rows present then.
 */
public class PanCommonPrefsTable extends GissTable
{
///////////////////////////////////////////////////////////////////////
//
//  CONSTRUCTORS
//
///////////////////////////////////////////////////////////////////////

    /** 
	    Constructor that performs rudimentary cell-size settings.
	 */
	public PanCommonPrefsTable(DefaultTableModel model)
	{
		super(model);

		JTableHeader jth = getTableHeader();
		// With reordering off, view column col stays equal to model column col, as the
		// model.getColumnClass(col) call below assumes.
		jth.setReorderingAllowed(false);

		setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		setCellSelectionEnabled(false);
		setColumnSelectionAllowed(false);
		setRowSelectionAllowed(false);

		// Column widths are set automatically based on the preferred
		// widths of the header and cell renderers in each column.
		TableColumnModel tcm = getColumnModel();
		int icols = getColumnCount();
		int irows = getRowCount();
		for (int col = 0; col < icols; col++) {
			TableColumn column = tcm.getColumn(col);
			Class<?> cc = model.getColumnClass(col);

			if (AbstractColorTable.class.isAssignableFrom(cc)) {
				// Must be set before measuring, because getCellRenderer below returns this
				// renderer for the column.
				column.setCellRenderer(new ColorTableCellRenderer());
			}

			// Use the header renderer already attached to the column, or
			// the header's default renderer, since its appearance may differ
			// from a newly created DefaultTableCellRenderer.
			TableCellRenderer tcr = column.getHeaderRenderer();
			if (tcr == null) {
				tcr = jth.getDefaultRenderer();
			}

			// The default header renderer is shared, so centering it centers every header in this
			// table.
			if (tcr instanceof DefaultTableCellRenderer) { 
				((DefaultTableCellRenderer)tcr).setHorizontalAlignment(SwingConstants.CENTER); 
			}
			Component c = tcr.getTableCellRendererComponent(this, column.getHeaderValue(), false, 
				false, 0, 0);
			int width = c.getPreferredSize().width;

			// Adjust width based on cell contents and renderers
			for (int row = 0; row < irows; row++) {
				tcr = getCellRenderer(row, col);
				Object value = getValueAt(row, col);
				if (value == null) continue;
				c = tcr.getTableCellRendererComponent(this, value, false, false, row, col);
				// The width is the widest of the header and all non-null cells. For example, a 60
				// px header with a 140 px widest cell gives 140. Rows added later do not widen the
				// column.
				width = Math.max(width, c.getPreferredSize().width);
			}
	
			column.setPreferredWidth(width);
		}
	}


///////////////////////////////////////////////////////////////////////
//
//  EVENT HANDLING METHODS
//
///////////////////////////////////////////////////////////////////////

    /**
        Overridden to repaint when table model data is changed.
    */
    @Override
    public void tableChanged (TableModelEvent e)
    {
        super.tableChanged(e);
        repaint();
    }

}
