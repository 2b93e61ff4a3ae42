package gov.nasa.giss.ui.plaf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicGraphicsUtils;
import javax.swing.plaf.basic.BasicLabelUI;

/**
 * A label UI that draws the text embossed: a light copy one pixel below the text, as on the
 * headers of older macOS tables.
 */
public class EmphasizedLabelUI extends BasicLabelUI {

	private static final Color SHADOW_COLOR = new Color(255, 255, 255, 110);

	public static ComponentUI createUI(JComponent c) {
		return new EmphasizedLabelUI();
	}

	@Override
	protected void paintEnabledText(JLabel label, Graphics g, String s, int textX, int textY) {
		Graphics2D g2 = (Graphics2D)g;
		int mnemIndex = label.getDisplayedMnemonicIndex();
		g2.setColor(SHADOW_COLOR);
		BasicGraphicsUtils.drawStringUnderlineCharAt(label, g2, s, mnemIndex, textX, textY + 1);
		g2.setColor(label.getForeground());
		BasicGraphicsUtils.drawStringUnderlineCharAt(label, g2, s, mnemIndex, textX, textY);
	}
}
