package gov.nasa.giss.panoply.ui;

import gov.nasa.giss.graphics.GPrintable;

import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;

/**
 * A panel whose drawing can also be saved as an image or document: paint(Graphics2D) draws it as
 * on screen, print(Graphics2D) draws it for print output (through printComponent, printBorder and
 * printChildren, which a subclass may override).
 */
public class PanPrintablePanel extends JPanel implements GPrintable {

	@Override
	public void paint(Graphics2D g2d) {
		super.paint((Graphics) g2d);
	}

	@Override
	public void print(Graphics2D g2d) {
		super.print((Graphics) g2d);
	}
}
