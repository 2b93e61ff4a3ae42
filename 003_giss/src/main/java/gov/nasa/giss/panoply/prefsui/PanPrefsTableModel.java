package gov.nasa.giss.panoply.prefsui;

import javax.swing.table.DefaultTableModel;

/**
 * Base of the table models shown in the Preferences window. It holds no data of its own:
 * subclasses answer from the list they show. The DefaultTableModel constructor already asks for
 * the row count, before a subclass has set its fields, so getRowCount must allow for that.
 */
public abstract class PanPrefsTableModel extends DefaultTableModel
{
}
