package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.bookmarks.PanBookmarkFolder;
import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Asks for a name and adds a new bookmark folder, into the folder selected in the Bookmarks
 * tab or at the top of the bookmarks.
 */
public class PanAddBookmarkFolderAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	public PanAddBookmarkFolderAction() {
		super(PanProperties.MENU_PROPS.getString("add-bookmark-folder"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PanSourcesFrame sframe = PanSourcesFrame.getSharedInstance();
		Object s = JOptionPane.showInputDialog(sframe, "Folder name:", "New Bookmark Folder",
				JOptionPane.QUESTION_MESSAGE, null, null, "");
		if(s==null || s.toString().trim().isEmpty()) return;
		sframe.addBookmarksNode(new PanBookmarkFolder(null, s.toString().trim()));
		sframe.showSubpanel(PanSourcesFrame.Subpanel.BOOKMARKS);
	}
}
