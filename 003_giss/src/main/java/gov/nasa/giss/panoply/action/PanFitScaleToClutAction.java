package gov.nasa.giss.panoply.action;

import gov.nasa.giss.graphics.AbstractColorTable;
import gov.nasa.giss.panoply.plot.PanPlotMeta;
import gov.nasa.giss.panoply.plotui.PanScaleControls;
import gov.nasa.giss.panoply.util.PanProperties;
import gov.nasa.giss.panoply.util.PanScaleMethod;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Sets the scale range (min and max) to fit the range the color table is configured for.
 */
public class PanFitScaleToClutAction extends AbstractAction {
	private static final String ACTION_NAME = PanProperties.MENU_PROPS.getString("fit-scale-to-clut");
	private final PanPlotMeta pmeta_;
	private final PanScaleControls scaleControls_;
	private boolean busy_;
	
	public PanFitScaleToClutAction(PanPlotMeta pmeta, PanScaleControls scaleControls) {
		super(ACTION_NAME);
		pmeta_ = pmeta;
		scaleControls_ = scaleControls;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Blocks re-entry while setScaleRange is updating the controls.
		if( busy_ ) return;
		// When autofit is on, the range is managed automatically, so a manual fit is skipped.
		if( pmeta_.getBoolean("scale.autofit") ) return;
		
		AbstractColorTable clut = (AbstractColorTable) pmeta_.get("scale.colorbar");
		if( !clut.hasRangeLimits() ) return;
		
		busy_ = true;
		
		double min = clut.getRangeMinimum();
		double max = clut.getRangeMaximum();
		// Only min is tested; a NaN min falls back to the range -0.1 to 0.1.
		if( Double.isNaN(min) ) {
			min = -0.1; max = 0.1;
		}
		/* If a transformation like logarithmic is set, ensure that the range works. */
		PanScaleMethod smethod = PanScaleMethod.matching( pmeta_.getString("scale.method") );
		switch( smethod ) {
		case LOG10:
		case LOG_E:
			// Log scales need positive bounds, e.g. a range of -3 to 0 becomes 1e-50 to 1e-25.
			if( min <= 0 ) min = 1e-50;
			if( max <= 1e-50 ) max = 1e-25;
			break;
		default:
			/* do nothing */
		}
		
		scaleControls_.setScaleRange(min, max);
		busy_ = false;
	}
}
