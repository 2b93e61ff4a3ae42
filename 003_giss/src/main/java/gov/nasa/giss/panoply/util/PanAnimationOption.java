package gov.nasa.giss.panoply.util;

/**
 * Keys of the animation export's options.
 */
public enum PanAnimationOption {

	/** PanAnimationFormat of the output */
	FORMAT,

	/** Integer frames per second of a video */
	FRAME_RATE,

	/** Integer quality in percent of lossy stills */
	QUALITY,

	/** Integer first frame, 1-based */
	START_INDEX,

	/** Integer last frame, 1-based and inclusive */
	STOP_INDEX,

	/** Integer step between frames */
	STRIDE,

	/** Boolean: show the bounds of the step in the subtitle */
	SUBTITLE_BOUNDS,

	/** Boolean: show the step in the subtitle */
	SUBTITLE_STEP;
}
