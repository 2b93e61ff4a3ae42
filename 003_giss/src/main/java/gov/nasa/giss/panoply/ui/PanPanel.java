package gov.nasa.giss.panoply.ui;

import javax.swing.JPanel;

/**
 * A transparent panel, so that it takes the look of whatever holds it.
 */
public class PanPanel extends JPanel {

	public PanPanel() {
		super();
		setOpaque(false);
	}
}
