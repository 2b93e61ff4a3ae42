package gov.nasa.giss.graphics.ps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a PsDocument to a file; the writer attaches itself to the document, which opens and
 * closes it.
 */
public class PsWriter {

	private final File file_;
	private OutputStream out_;

	public PsWriter(PsDocument document, File file) {
		file_ = file;
		document.setWriter(this);
	}

	void open() throws IOException {
		out_ = new BufferedOutputStream(new FileOutputStream(file_));
	}

	OutputStream getOutputStream() { return out_; }

	void close() throws IOException {
		if (out_ != null) out_.close();
		out_ = null;
	}
}
