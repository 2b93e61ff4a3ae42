/*
 * Presents the shared color table resource list as a read-only table of three columns: a sample
 * built from each entry's backing object, its name, and where it was loaded from. Cells are read
 * from the resource list on every request rather than copied. The model listens to that list, so
 * additions and removals become matching row events.
 */
package gov.nasa.giss.panoply.prefsui;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.graphics.ColorTableResourceList;
import gov.nasa.giss.panoply.util.PanUtils;
import gov.nasa.giss.util.ResourceListDataEvent;
import gov.nasa.giss.util.ResourceListDataListener;

import java.lang.invoke.MethodHandles;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PanColorbarTableModel 
extends PanPrefsTableModel
implements ResourceListDataListener
{
    // Data
    private final ColorTableResourceList reslist_;
    private static final Logger LOGGER = LoggerFactory.getLogger(
		MethodHandles.lookup().lookupClass() );


    /** Basic, no-arg constructor */
    public PanColorbarTableModel()
    {
        super();
        reslist_ = PanUtils.getColorTableResourceList();
        // Registering here routes later additions and removals in the shared list to intervalAdded
        // and intervalRemoved below.
        reslist_.addListDataListener(this);
    }



    @Override
    public int getColumnCount() { return 3; }


    @Override
    public int getRowCount() 
    { 
        if (reslist_ == null ) { return 0; } 
        return reslist_.getSize(); 
    }

    
    @Override 
    public Class<?> getColumnClass(int col) 
    { 
        switch (col) {
            case 0:
                // Declaring AbstractColorTable for the Sample column lets PanCommonPrefsTable
                // install a ColorTableCellRenderer for it.
                return AbstractColorTable.class;
            case 1:
            case 2:
            default:
                return String.class;
        }
    }


    @Override
    public String getColumnName(int col)
    {
        switch (col) {
            case 0:
                return "Sample";
            case 1:
                return "Name";
            case 2:
                return "Status";
            default:
                return "Error";
        }
    }


    @Override
    public Object getValueAt(int row, int col)
    {
        switch (col) {
            case 0:
                return reslist_.getBackingObject(row);
            case 1:
                return reslist_.getName(row);
            case 2:
                // INCODE and JAR tables both read Built-in, USERLIB reads Library, and every other
                // location type falls through to Session.
                switch (reslist_.getLocType(row)) {
                    case INCODE:
                    case JAR:
                        return "Built-in";
                    case USERLIB:
                        return "Library";
                    default:
                        return "Session"; 
                }
            default:
                return "Error";
        }
    }



    
    @Override
    public boolean isCellEditable(int row, int col) { return false; }

    @Override
    public void setValueAt(Object value, int row, int column) { /* do nothing */ }


    @Override
    public void contentsChanged (ResourceListDataEvent e) 
    { 
        // Content changes only log a debug line; no table event is fired, so visible rows are not
        // refreshed here.
        LOGGER.debug("Not implemented.");
    }

    @Override
    public void intervalAdded(ResourceListDataEvent e)
    {
        // Resource list indices are inclusive at both ends, matching fireTableRowsInserted; adding
        // one table at index 4 sends 4..4.
        fireTableRowsInserted(e.getIndex0(), e.getIndex1());
    }

    @Override
    public void intervalRemoved(ResourceListDataEvent e)
    {
        fireTableRowsDeleted(e.getIndex0(), e.getIndex1());
    }


}
