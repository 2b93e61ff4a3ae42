package gov.nasa.giss.graphics.ps;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.PSDocumentGraphics2D;
import org.apache.xmlgraphics.java2d.ps.PSGraphics2D;

/**
 * A one-page PostScript document of a given page size. A PsWriter attaches the output file;
 * the drawing is handed on to the PostScript Graphics2D of xmlgraphics-commons.
 */
public class PsDocument {

	private final Dimension size_;
	private String title_;
	private PsWriter writer_;
	private OutputStream out_;
	private PSDocumentGraphics2D g2d_;

	/** @param size page size in points */
	public PsDocument(Dimension size) {
		size_ = size;
	}

	/** The title is written among the document's header comments. */
	public void setTitle(String title) { title_ = title; }

	void setWriter(PsWriter writer) { writer_ = writer; }

	/** Opens the writer's file. */
	public void open() throws IOException {
		out_ = withTitle(writer_.open());
	}

	/**
	 * The generator writes the header comments itself, with no title: the title's comment is
	 * put in after the first line of the output.
	 */
	private OutputStream withTitle(OutputStream out) {
		if (title_ == null) return out;
		byte[] comment = ("%%Title: " + title_ + "\n").getBytes(StandardCharsets.ISO_8859_1);
		return new FilterOutputStream(out) {
			private boolean written_ = false;

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				if (!written_ && b == '\n') {
					written_ = true;
					out.write(comment);
				}
			}
		};
	}

	/**
	 * Starts the page and returns graphics for it, in points from the top left corner; disposing
	 * them leaves the document open until close().
	 * @param textAsShapes if true, text is drawn as outlines; otherwise as PostScript text
	 */
	public Graphics2D createGraphics(boolean textAsShapes) throws IOException {
		g2d_ = new PSDocumentGraphics2D(textAsShapes);
		g2d_.setGraphicContext(new GraphicContext());
		g2d_.setupDocument(out_, size_.width, size_.height);
		g2d_.preparePainting();
		return new ClippedGraphics(g2d_);
	}

	/**
	 * Graphics that write the clip for every shape that its bounds don't keep to: the library
	 * writes it only where the clip cuts the area a shape encloses, and a straight line encloses none.
	 */
	private static class ClippedGraphics extends PSGraphics2D {

		ClippedGraphics(PSGraphics2D g) { super(g); }

		@Override
		public Graphics create() {
			preparePainting();
			return new ClippedGraphics(this);
		}

		@Override
		public boolean shouldBeClipped(Shape clip, Shape s) {
			return super.shouldBeClipped(clip, s) || clip != null && s != null && !clip.contains(s.getBounds2D());
		}
	}

	/** Ends the page and the document and closes the file. */
	public void close() throws IOException {
		g2d_.finish();
		out_.close();
	}
}
