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
	private final PanPlotFrame pframe_;
	private final PanArrayControls arrayControls_;
	private final PanScaleControls scaleControls_;
	private final PanZoomableGridControls gridControls_;
	private final PanArrayTablePanel tablePanel_;

	public PanControlsTabbedPane(PanPlotFrame pframe)
	{
		pframe_ = pframe;
		setName("controls-tabs");
		PanPlotMeta pmeta = pframe.getMeta();

		arrayControls_ = new PanArrayControls(pframe);
		addTab("Arrays", arrayControls_);

		scaleControls_ = new PanScaleControls(pframe);
		addTab("Scale", scaleControls_);

		if (pmeta.isLonLatMap())
		{
			gridControls_ = new PanLonLatMapControls(pframe);
			addTab("Map", gridControls_);
		}
		else if (!pmeta.isLonLatZonal() && !pmeta.getType().isLinePlot())
		{
			gridControls_ = new PanZoomableGridControls(pframe);
			addTab("Grid", gridControls_);
		}
		else
		{
			gridControls_ = null;
		}

		tablePanel_ = new PanArrayTablePanel(pframe.getData());
		addTab("Table", tablePanel_);
	}

	/** Returns the tab component of the given name, or null. */
	public Component getComponent(String name)
	{
		for (int i = 0; i < getTabCount(); i++)
		{
			Component c = getComponentAt(i);
			if (c != null && name.equals(c.getName())) return c;
		}
		return null;
	}

	/** Selects the tab whose component has the given name; false if there is none. */
	public boolean selectTab(String name)
	{
		Component c = getComponent(name);
		if (c == null) return false;
		setSelectedComponent(c);
		return true;
	}

	public PanArrayControls getArrayControls()
	{
		return arrayControls_;
	}

	public PanScaleControls getScaleControls()
	{
		return scaleControls_;
	}

	/** The map or grid controls; null for plots that have none (lines, zonal averages). */
	public PanZoomableGridControls getGridControls()
	{
		return gridControls_;
	}

	public PanArrayTablePanel getTablePanel()
	{
		return tablePanel_;
	}

	/** Rebuilds the array tab and the table after an array was added to the plot. */
	public void arraysChanged()
	{
		arrayControls_.rebuild();
		tablePanel_.rebuild();
		scaleControls_.refresh();
	}

	/** Brings every control in line with the plot's current settings and slices. */
	public void refresh()
	{
		arrayControls_.refresh();
		scaleControls_.refresh();
		if (gridControls_ != null) gridControls_.refresh();
	}

	/** Lets go of the plot's data and lists; called when the plot window closes. */
	public void dispose()
	{
		tablePanel_.dispose();
		scaleControls_.dispose();
	}
}
