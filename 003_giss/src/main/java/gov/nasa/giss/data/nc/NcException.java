package gov.nasa.giss.data.nc;

/**
 * Unchecked exception for anything that goes wrong while reading or
 * interpreting a netCDF dataset, variable, dimension or array.
 */
public class NcException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NcException(String message) {
		super(message);
	}
}
