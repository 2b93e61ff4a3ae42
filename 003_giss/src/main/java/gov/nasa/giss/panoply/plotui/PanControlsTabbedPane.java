package gov.nasa.giss.panoply.plotui;

import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plotui.table.PanArrayTablePanel;

import java.awt.Component;

import javax.swing.JTabbedPane;

/**
 * The tabs of controls under a plot: the array slicers, the colour scale, the map (for lon-lat
 * maps) or grid (for other gridded plots) settings, and a table of the values of the current
 * slice. Each tab's component carries a name ("array-controls", "scale-controls",
 * "grid-controls", "array-table") by which it can be found.
 */
public class PanControlsTabbedPane extends JTabbedPane
{
	private final PanArrayControls arrayControls_;
	private final PanScaleControls scaleControls_;
	private PanLonLatMapControls mapControls_;
	private final PanArrayTablePanel tablePanel_;

	public PanControlsTabbedPane(PanPlotFrame pframe)
	{
		setName("controls-tabs");
		PanPlotMeta pmeta = pframe.getMeta();

		arrayControls_ = new PanArrayControls(pframe);
		addTab("Arrays", arrayControls_);

		scaleControls_ = new PanScaleControls(pframe);
		addTab("Scale", scaleControls_);

		if (pmeta.isLonLatMap())
		{
			mapControls_ = new PanLonLatMapControls(pframe);
			addTab("Map", mapControls_);
		}
		else if (!pmeta.isLonLatZonal() && !pmeta.getType().isLinePlot())
		{
			addTab("Grid", new PanZoomableGridControls(pframe));
		}

		tablePanel_ = new PanArrayTablePanel(pframe.getData());
		addTab("Table", tablePanel_);
	}

	/** Returns the tab component of the given name, or null. */
	public Component getComponent(String name)
	{
		for (int i = 0; i < getTabCount(); i++)
		{
			if (name.equals(getComponentAt(i).getName())) return getComponentAt(i);
		}
		return null;
	}

	public PanArrayControls getArrayControls()
	{
		return arrayControls_;
	}

	/** Rebuilds the array tab and the table after an array was added to the plot. */
	public void arraysChanged()
	{
		arrayControls_.rebuild();
		tablePanel_.rebuild();
		scaleControls_.refresh();
	}

	/** Lets go of the plot's data and lists; called when the plot window closes. */
	public void dispose()
	{
		tablePanel_.dispose();
		scaleControls_.dispose();
		if (mapControls_ != null) mapControls_.dispose();
	}
}
