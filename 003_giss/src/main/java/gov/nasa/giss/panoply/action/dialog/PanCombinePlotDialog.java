package gov.nasa.giss.panoply.action.dialog;

import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanGuiUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.BorderLayout;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Modal dialog that asks which open plot window the variable selected in the sources frame should
 * be added to. The plot windows are offered by title; the chosen title is the result.
 */
public class PanCombinePlotDialog extends JDialog
{
	private final JComboBox<String> targetBox_;
	private final JButton okButton_;
	private final JButton cancelButton_;
	private boolean success_;

	public PanCombinePlotDialog(PanSourcesFrame parent)
	{
		super(parent, "Combine Plot", true);

		PanPlotFrame[] frames = PanGuiUtils.getPlotFrames();
		String[] titles = new String[frames.length];
		for (int i = 0; i < frames.length; i++)
		{
			titles[i] = frames[i].getTitle();
		}

		targetBox_ = new JComboBox<String>(titles);
		targetBox_.setName("combine-target");
		okButton_ = new JButton("Combine");
		okButton_.setName("combine-ok");
		cancelButton_ = new JButton("Cancel");
		cancelButton_.setName("combine-cancel");

		// With no plot window open there is nothing to combine with; only Cancel works.
		okButton_.setEnabled(frames.length > 0);
		JLabel info = new JLabel(frames.length > 0 ?
			"Add the selected variable to the plot:" :
			"There is no open plot to add the variable to.");

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(QuickBox.createLeftBox(info));
		content.add(Box.createVerticalStrut(8));
		content.add(QuickBox.createLeftBox(targetBox_));
		content.add(Box.createVerticalStrut(12));
		content.add(PlatformUtils.isMacintosh() ?
			QuickBox.createRightBox(cancelButton_, okButton_) :
			QuickBox.createRightBox(okButton_, cancelButton_));

		getContentPane().add(content, BorderLayout.CENTER);
		getRootPane().setDefaultButton(okButton_);

		okButton_.addActionListener(e ->
		{
			success_ = targetBox_.getSelectedItem() != null;
			setVisible(false);
		});
		cancelButton_.addActionListener(e ->
		{
			success_ = false;
			setVisible(false);
		});

		setResizable(false);
		pack();

		if (parent != null)
		{
			Rectangle pb = parent.getBounds();
			setLocation(pb.x + (pb.width - getWidth()) / 2, pb.y + (pb.height - getHeight()) / 3);
		}
	}

	public boolean isSuccessful()
	{
		return success_;
	}

	/** The title of the chosen plot window, or null. */
	public String getTarget()
	{
		return success_ ? (String) targetBox_.getSelectedItem() : null;
	}
}
