package gov.nasa.giss.data.nc.array;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.Index;

/**
 * Static helpers for reading values out of array slices.
 */
public final class NcArrayUtils {

	/**
	 * Returns the value at the index of a slice as a double.
	 * <p>
	 * The slice comes from an enhanced variable, so scale and offset are
	 * already applied when hasScaleOffset is set and the value is read as it
	 * is. Otherwise unsigned byte, short and int values are widened to
	 * their unsigned value.
	 */
	public static double getDoubleFromSlice(Array slice, Index idx, boolean hasScaleOffset, boolean isUnsigned) {
		if (isUnsigned && !hasScaleOffset) {
			DataType dt = DataType.getType(slice.getElementType());
			if (dt == DataType.BYTE) {
				return slice.getByte(idx) & 0xFF;
			} else if (dt == DataType.SHORT) {
				return slice.getShort(idx) & 0xFFFF;
			} else if (dt == DataType.INT) {
				return slice.getInt(idx) & 0xFFFFFFFFL;
			}
		}
		return slice.getDouble(idx);
	}

	private NcArrayUtils() {}
}
