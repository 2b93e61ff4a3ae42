package gov.nasa.giss.panoply.action.dialog;

import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.ui.PanGuiUtils;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.BorderLayout;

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
	private boolean success_;

	public PanCombinePlotDialog(PanSourcesFrame parent)
	{
		super(parent, "Combine Plot", true);

		// The sources frame enables combining only while a plot window is open.
		PanPlotFrame[] frames = PanGuiUtils.getPlotFrames();
		String[] titles = new String[frames.length];
		for (int i = 0; i < frames.length; i++)
		{
			titles[i] = frames[i].getTitle();
		}

		targetBox_ = new JComboBox<String>(titles);
		targetBox_.setName("combine-target");
		JButton okButton = new JButton("Combine");
		okButton.setName("combine-ok");
		JButton cancelButton = new JButton("Cancel");
		cancelButton.setName("combine-cancel");

		JPanel content = new JPanel();
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		content.add(QuickBox.createLeftBox(new JLabel("Add the selected variable to the plot:")));
		content.add(Box.createVerticalStrut(8));
		content.add(QuickBox.createLeftBox(targetBox_));
		content.add(Box.createVerticalStrut(12));
		content.add(PlatformUtils.isMacintosh() ?
			QuickBox.createRightBox(cancelButton, okButton) :
			QuickBox.createRightBox(okButton, cancelButton));

		getContentPane().add(content, BorderLayout.CENTER);
		getRootPane().setDefaultButton(okButton);

		okButton.addActionListener(e ->
		{
			success_ = true;
			setVisible(false);
		});
		cancelButton.addActionListener(e -> setVisible(false));

		setResizable(false);
		pack();
		setLocationRelativeTo(parent);
	}

	public boolean isSuccessful()
	{
		return success_;
	}

	/** The title of the chosen plot window. */
	public String getTarget()
	{
		return (String) targetBox_.getSelectedItem();
	}
}
