package gov.nasa.giss.panoply.ui;

import gov.nasa.giss.panoply.plotui.PanPlotFrame;

import java.awt.Font;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Helpers for the application's own controls and windows.
 */
public final class PanGuiUtils {

	private PanGuiUtils() {}

	/**
	 * Give a control the font size of the size variant (and the matching macOS size variant).
	 */
	public static void applySize(PanGuiSize size, JComponent c) {
		c.putClientProperty("JComponent.sizeVariant", size.getSizeVariant());
		if (size.getFontDelta() != 0f) {
			Font f = c.getFont();
			if (f != null) c.setFont(f.deriveFont(f.getSize2D() + size.getFontDelta()));
		}
	}

	/**
	 * Give a combo box the size variant's font, at its natural size so that layouts don't stretch
	 * it vertically.
	 */
	public static void applyComboBoxUI(PanGuiSize size, JComboBox<?> cb) {
		applySize(size, cb);
		cb.setMaximumRowCount(20);
		cb.setMaximumSize(new java.awt.Dimension(Integer.MAX_VALUE, cb.getPreferredSize().height));
	}

	/**
	 * The plot windows that exist (not yet disposed), in the order they were made; never null.
	 */
	public static PanPlotFrame[] getPlotFrames() {
		List<PanPlotFrame> list = new ArrayList<>();
		for (Frame f : Frame.getFrames()) {
			if (f instanceof PanPlotFrame && f.isDisplayable()) list.add((PanPlotFrame) f);
		}
		return list.toArray(new PanPlotFrame[0]);
	}
}
