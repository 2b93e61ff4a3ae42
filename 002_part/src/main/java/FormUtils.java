import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

public class FormUtils {
	private List<Component> components;
	private List<Value> values;
	private List<Component> inputs;
	
	public FormUtils(GeneralConfig config) {
		this.components = new ArrayList<Component>();
		this.values = new ArrayList<Value>();
		this.inputs = new ArrayList<Component>();
	}
	
	private GridBagConstraints getConstraints(int gridx, int gridy) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = gridx;
		constraints.gridy = gridy;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.insets = new Insets(2, 4, 2, 4);
		return constraints;
	}
	
	// Add the field joined to its value, a label before it (column 2*xpos) and the field after it
	private void addField(Container panel, String label, Component field, Value value, int xpos, int ypos) {
		if (label.length() > 0) {
			JLabel fieldLabel = new JLabel(label);
			fieldLabel.setLabelFor(field);
			panel.add(fieldLabel, getConstraints(2 * xpos, ypos));
		}
		GridBagConstraints constraints = getConstraints(2 * xpos + 1, ypos);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1.0;
		field.setMinimumSize(field.getPreferredSize()); // the grid layout shrinks fields to their minimum size when the panel gets too narrow
		panel.add(field, constraints);
		value.putValInto(field);
		components.add(field);
		values.add(value);
		inputs.add(field);
	}
	
	// Create a panel with a grid layout, with a titled border unless title is null
	public JPanel createGridPanel(String title) {
		JPanel panel = new JPanel(new GridBagLayout());
		if (title != null) {
			panel.setBorder(BorderFactory.createTitledBorder(title));
		}
		return panel;
	}
	
	public void addCheckBox(Container panel, String label, Value value, int xpos, int ypos) {
		addField(panel, label, new JCheckBox(), value, xpos, ypos);
	}
	
	// Add a text box with a label and tool tip; a text box that is not editable only shows text
	public JTextField addTextBox(Container panel, String label, String toolTip, Value value, boolean editable, int xpos, int ypos) {
		JTextField textField = new JTextField(20);
		if (toolTip.length() > 0) {
			textField.setToolTipText(toolTip);
		}
		if (editable) {
			addField(panel, label, textField, value, xpos, ypos);
		} else {
			textField.setEditable(false);
			value.putValInto(textField);
			panel.add(textField, getConstraints(2 * xpos + 1, ypos));
		}
		return textField;
	}
	
	// Add a text box for a folder, with a button to browse for it
	public void addBrowseFolder(Container panel, String label, Value value, int xpos, int ypos) {
		final JTextField textField = new JTextField(30);
		addField(panel, label, textField, value, xpos, ypos);
		JButton browseButton = new JButton("Browse...");
		browseButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(textField.getText());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				if (chooser.showOpenDialog(textField) == JFileChooser.APPROVE_OPTION) {
					textField.setText(chooser.getSelectedFile().getAbsolutePath());
				}
			}
		});
		panel.add(browseButton, getConstraints(2 * xpos + 2, ypos));
		inputs.add(browseButton);
	}
	
	public JButton addActionButton(Container panel, String text, int xpos, int ypos) {
		JButton button = new JButton(text);
		panel.add(button, getConstraints(2 * xpos, ypos));
		return button;
	}
	
	public JProgressBar addProgressBar(Container panel, int xpos, int ypos) {
		JProgressBar progressBar = new JProgressBar();
		panel.add(progressBar, getConstraints(2 * xpos + 1, ypos));
		return progressBar;
	}
	
	public void addPanel(Container parent, Component panel, int xpos, int ypos) {
		GridBagConstraints constraints = getConstraints(xpos, ypos);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		parent.add(panel, constraints);
	}
	
	public void addPanelEntireRow(Container parent, Component panel, int xpos, int ypos) {
		GridBagConstraints constraints = getConstraints(xpos, ypos);
		constraints.gridwidth = GridBagConstraints.REMAINDER;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		parent.add(panel, constraints);
	}
	
	// Copy the fields into their values (toValues) or the values into their fields
	public void updateData(boolean toValues) {
		for (int i = 0; i < components.size(); i++) {
			if (toValues) {
				values.get(i).setValFrom(components.get(i));
			} else {
				values.get(i).putValInto(components.get(i));
			}
		}
	}
	
	public void enableInput(boolean enable) {
		for (Component component : inputs) {
			component.setEnabled(enable);
		}
	}
}
