package gov.nasa.giss.graphics.ps;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a PsDocument to a file; the writer attaches itself to the document, which opens and
 * closes the file.
 */
public class PsWriter {

	private final File file_;

	public PsWriter(PsDocument document, File file) {
		file_ = file;
		document.setWriter(this);
	}

	OutputStream open() throws IOException {
		return new BufferedOutputStream(new FileOutputStream(file_));
	}
}
