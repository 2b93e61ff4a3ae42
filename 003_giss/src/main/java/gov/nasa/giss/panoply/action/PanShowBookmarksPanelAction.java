package gov.nasa.giss.panoply.action;

import gov.nasa.giss.panoply.sources.PanSourcesFrame;
import gov.nasa.giss.panoply.util.PanProperties;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Shared action that brings the Sources window to the front with its Bookmarks tab shown.
 */
public final class PanShowBookmarksPanelAction extends AbstractAction {

	private static final long serialVersionUID = 1L;

	private static class Singleton {
		private static final PanShowBookmarksPanelAction INSTANCE = new PanShowBookmarksPanelAction();
	}

	public static AbstractAction getSharedInstance() {
		return Singleton.INSTANCE;
	}

	private PanShowBookmarksPanelAction() {
		super(PanProperties.MENU_PROPS.getString("show-all-bookmarks"));
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Looked up only here: the Sources window builds its menus inside its constructor.
		PanSourcesFrame sframe = PanSourcesFrame.getSharedInstance();
		sframe.reveal();
		sframe.showSubpanel(PanSourcesFrame.Subpanel.BOOKMARKS);
	}
}
