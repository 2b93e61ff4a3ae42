package gov.nasa.giss.panoply.util;

/**
 * Output formats of the animation export: a video, or a numbered sequence of still images.
 */
public enum PanAnimationFormat {

	MP4 ("MP4 Video", "mp4", true, false),
	PNG ("PNG Images", "png", false, false),
	JPEG ("JPEG Images", "jpg", false, true),
	TIFF ("TIFF Images", "tif", false, false);

	public String getExtension() {return extension_;}

	public boolean isVideo() {return video_;}

	/** True for a lossy format whose quality can be set. */
	public boolean canReduceQuality() {return lossy_;}

	public String toString() {return description_;}

	PanAnimationFormat(String description, String extension, boolean video, boolean lossy) {
		description_ = description;
		extension_ = extension;
		video_ = video;
		lossy_ = lossy;
	}

	private final String description_;
	private final String extension_;
	private final boolean video_;
	private final boolean lossy_;

}
