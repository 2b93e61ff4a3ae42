package gov.nasa.giss.panoply.ui;

/**
 * Size variant of controls: the regular size, or a smaller one for dense control panels.
 */
public enum PanGuiSize {
	REGULAR(0f, "regular"),
	SMALL(-2f, "small");

	private final float fontDelta_;
	private final String variant_;

	private PanGuiSize(float fontDelta, String variant) {
		fontDelta_ = fontDelta;
		variant_ = variant;
	}

	/** Points added to the regular font size. */
	public float getFontDelta() {
		return fontDelta_;
	}

	/** Value of the "JComponent.sizeVariant" client property (used by the macOS look). */
	public String getSizeVariant() {
		return variant_;
	}
}
