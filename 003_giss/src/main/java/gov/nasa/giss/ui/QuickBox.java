package gov.nasa.giss.ui;

import java.awt.Component;

import javax.swing.Box;
import javax.swing.BoxLayout;

/**
 * A horizontal Box built in one call, with its components pushed to the left or to the right.
 */
public class QuickBox extends Box {

	private QuickBox() {
		super(BoxLayout.X_AXIS);
	}

	/** The components in order, followed by glue, so they sit at the left. */
	public static QuickBox createLeftBox(Component... comps) {
		QuickBox box = new QuickBox();
		box.setAlignmentX(LEFT_ALIGNMENT);
		for (Component c : comps) box.add(c);
		box.add(Box.createHorizontalGlue());
		return box;
	}

	/** Glue followed by the components, so they sit at the right (as dialog buttons do). */
	public static QuickBox createRightBox(Component... comps) {
		QuickBox box = new QuickBox();
		box.setAlignmentX(LEFT_ALIGNMENT);
		box.add(Box.createHorizontalGlue());
		for (int i = 0; i < comps.length; i++) {
			if (i > 0) box.add(Box.createHorizontalStrut(8));
			box.add(comps[i]);
		}
		return box;
	}
}
