package gov.nasa.giss.panoply.ui;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The panel that holds a frame's whole content, with an empty margin of the given width on every
 * side.
 */
public class PanContentPanel extends JPanel {

	public PanContentPanel(int padding) {
		super();
		setBorder(BorderFactory.createEmptyBorder(padding, padding, padding, padding));
	}
}
