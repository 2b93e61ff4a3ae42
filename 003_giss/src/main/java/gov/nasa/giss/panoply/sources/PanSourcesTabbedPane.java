package gov.nasa.giss.panoply.sources;

import gov.nasa.giss.panoply.ui.PanFrame;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The tabs of the Sources window, one per PanSourcesPanel. When another tab is chosen, the
 * panel lays itself out again from the current preferences (the info panel, for example) and
 * the window refreshes its actions, toolbar and menus for it.
 */
public class PanSourcesTabbedPane extends JTabbedPane {

	private static final long serialVersionUID = 1L;

	public PanSourcesTabbedPane() {
		super(JTabbedPane.TOP);
		addChangeListener(e -> {
			PanSourcesPanel psp = getVisibleSubpanel();
			if(psp!=null) psp.remakeLayout();
			Window w = SwingUtilities.getWindowAncestor(this);
			if(w instanceof PanFrame) ((PanFrame)w).refresh();
		});
	}

	/** Returns the panel of the selected tab, or null before any tab is added. */
	public PanSourcesPanel getVisibleSubpanel() {
		Component c = getSelectedComponent();
		return (c instanceof PanSourcesPanel) ? (PanSourcesPanel)c : null;
	}
}
