package gov.nasa.giss.ui.label;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A read-only label whose text wraps at word boundaries into several lines.
 */
public class MultiLineLabel extends JComponent {

	private final JTextArea area_;
	private final int columns_, rows_;

	/**
	 * @param text the text
	 * @param columns width of the label in average characters
	 * @param rows number of lines it shows
	 */
	public MultiLineLabel(String text, int columns, int rows) {
		columns_ = columns;
		rows_ = rows;
		area_ = new JTextArea(text);
		area_.setEditable(false);
		area_.setFocusable(false);
		area_.setLineWrap(true);
		area_.setWrapStyleWord(true);
		area_.setOpaque(false);
		area_.setBorder(null);
		area_.setFont(UIManager.getFont("Label.font"));
		area_.setForeground(UIManager.getColor("Label.foreground"));
		setLayout(new BorderLayout());
		add(area_, BorderLayout.CENTER);
	}

	/**
	 * As wide as the given number of average characters, and as tall as the wrapped text (at
	 * least the given number of lines).
	 */
	@Override
	public Dimension getPreferredSize() {
		if (isPreferredSizeSet()) return super.getPreferredSize();
		FontMetrics fm = area_.getFontMetrics(area_.getFont());
		int w = columns_ * fm.charWidth('n');
		area_.setSize(w, Short.MAX_VALUE);
		int h = Math.max(area_.getPreferredSize().height, rows_ * fm.getHeight());
		return new Dimension(w, h);
	}
}
