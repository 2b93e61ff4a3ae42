package gov.nasa.giss.graphics;

/**
 * Paper sizes for PDF and PostScript output, in points (1/72 inch), portrait.
 */
public enum PaperSize {

	LETTER("US Letter", 612f, 792f),
	LEGAL("US Legal", 612f, 1008f),
	TABLOID("Tabloid", 792f, 1224f),
	A4("A4", 595f, 842f),
	A3("A3", 842f, 1191f);

	private final String description_;
	private final float width_;
	private final float height_;

	PaperSize(String description, float width, float height) {
		description_ = description;
		width_ = width;
		height_ = height;
	}

	public float widthPts() { return width_; }

	public float heightPts() { return height_; }

	@Override
	public String toString() { return description_; }

	/** The paper size of that name (as the preferences store it), ignoring case; null if none. */
	public static PaperSize matching(String s) {
		for (PaperSize ps : values()) {
			if (ps.name().equalsIgnoreCase(s)) return ps;
		}
		return null;
	}
}
