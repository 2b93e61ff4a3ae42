/*
 * Handles drag-and-drop onto a plot window. While a supported drag is over the plot, the scroll
 * pane's plot border is highlighted. On drop, a dragged netCDF variable is passed to the plot
 * frame, while dropped files are sorted into color tables and map overlays and added to the shared
 * resource lists. Drops of any other kind are rejected.
 */
package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.data.nc.NcTransferableVariable;
import gov.nasa.giss.data.nc.NcVariable;
import gov.nasa.giss.graphics.ColorTableFilenameFilter;
import gov.nasa.giss.io.FileUtils;
import gov.nasa.giss.map.overlay.OverlayFilenameFilter;
import gov.nasa.giss.panoply.util.PanUtils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A custom extension for DropTarget listening on PlotUI.
 */

public class PanPlotDropTargetListener implements DropTargetListener
{
	private final static Logger LOGGER = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	private final PanPlotFrame pframe_;
	private final PanPlotScrollPane pspane_;
	
	public PanPlotDropTargetListener(PanPlotFrame pf, PanPlotScrollPane psp)
	{
		pframe_ = pf;
		pspane_ = psp;
	}
	
	@Override
	public void dragEnter(DropTargetDragEvent e)
	{
		// Both accepted kinds are taken as copies, so the source keeps its variable or files. A
		// drag of any other flavor is neither accepted nor highlighted here.
		if (e.isDataFlavorSupported(NcTransferableVariable.NC_VARIABLE_FLAVOR))
		{
			pspane_.togglePlotBorderActive(true);
			e.acceptDrag(DnDConstants.ACTION_COPY);
		}
		else if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			pspane_.togglePlotBorderActive(true);
			e.acceptDrag(DnDConstants.ACTION_COPY);
		}
	}

	@Override
	public void dragExit(DropTargetEvent e) 
	{
		pspane_.togglePlotBorderActive(false);
	}

	@Override
	public void drop(DropTargetDropEvent e)
	{    
		// The highlight is cleared first, so it goes away whether the drop succeeds, fails or is
		// rejected.
		pspane_.togglePlotBorderActive(false);
	
		Transferable t = e.getTransferable();
		
		if (t.isDataFlavorSupported(NcTransferableVariable.NC_VARIABLE_FLAVOR))
		{
			e.acceptDrop(DnDConstants.ACTION_COPY);
			try 
			{
				// Any failure in extracting or adding the variable lands in the catch block, which
				// reports the drop as unsuccessful.
				NcVariable ncv = (NcVariable) t.getTransferData(NcTransferableVariable.NC_VARIABLE_FLAVOR);
				pframe_.addVariable(ncv);
				e.dropComplete(true);
			}
			catch(Exception exc)
			{
				LOGGER.warn("Drop exception: {}", exc.toString());
				if (LOGGER.isTraceEnabled()) exc.printStackTrace();
				e.dropComplete(false);
			}
		}
		else if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
		{
			e.acceptDrop(DnDConstants.ACTION_COPY);
	    	List<File> droplist = FileUtils.getTransferredFileList(t);
	    	if (droplist != null)
	    	{
	    		ArrayList<File> cblist = new ArrayList<File>();
	    		ArrayList<File> olist = new ArrayList<File>();
	    		
	    		// Files that match neither name test are skipped without notice. A name matching
	    		// both tests goes only to the color table list, because that test runs first.
	    		for (File f : droplist)
			    {
	    			if ( ColorTableFilenameFilter.isColorTableName(f) )
	    			{
	    				cblist.add(f);
	    			}
	    			else if ( OverlayFilenameFilter.isOverlayName(f) )
	    			{
	    				olist.add(f);
	    			}
			    }
	    		
				PanUtils.getColorTableResourceList().addAlphabetic(pframe_, cblist);
				PanUtils.getOverlayResourceList().addAlphabetic(pframe_, olist);
	    	}
			// The drop is reported complete even when the file list is null or none of its files
			// were recognized.
			e.dropComplete(true);
		}
		else
		{
			e.rejectDrop();
		}		
	}

	@Override
	public void dragOver(DropTargetDragEvent e)
	{
		pspane_.togglePlotBorderActive(true);
	}

	@Override
	public void dropActionChanged(DropTargetDragEvent e) 
	{
		pspane_.togglePlotBorderActive(false);
	}

}
