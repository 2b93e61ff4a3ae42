package gov.nasa.giss.data.nc;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * An implementation of Transferable: a container for an NcVariable object
 * so it can be sent around, e.g. through the clipboard or drag and drop.
 * <p>
 * Can transfer any variable, not just coordinate variables.
 * <p>
 * Only one transferable data flavor is defined: the NcVariable.
 */
public class NcTransferableVariable implements Transferable
    {
    /** The NetCDF variable flavor, a reference within this JVM (a variable can't be serialized) */
    public static final DataFlavor NC_VARIABLE_FLAVOR = new DataFlavor(
        DataFlavor.javaJVMLocalObjectMimeType + ";class=" + NcVariable.class.getName(), "netCDF Variable");


   /**
    * Sole constructor.
    *
    * @param variable the configured NcVariable object.
    */
    public NcTransferableVariable(NcVariable variable)
        {
        // The variable is kept as given, without a null check. getTransferData hands back this
        // same reference.
        ncvar_ = variable;
        }


   /**
    * Returns an array of DataFlavor objects indicating the flavors the data can
    * be provided in. Currently this is limited to the only one: NC_VARIABLE_FLAVOR.
    *
    * @return an array of transfer flavors.
    */
    @Override
    public DataFlavor[] getTransferDataFlavors()
        {
        return new DataFlavor[]{NC_VARIABLE_FLAVOR};
        }


   /**
    * Returns true if the specified DataFlavor is supported for this object.
    */
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
        {
        // Only equality with NC_VARIABLE_FLAVOR counts. A null flavor throws NullPointerException
        // here.
        return (flavor.equals(NC_VARIABLE_FLAVOR));
        }


   /**
    * Get the contained NcVariable.
    */
    @Override
    public Object getTransferData(DataFlavor flavor)
    throws UnsupportedFlavorException
        {
        // This uses the same test as isDataFlavorSupported, so the two methods always agree.
        if (!flavor.equals(NC_VARIABLE_FLAVOR))
            throw new UnsupportedFlavorException(flavor);

        return ncvar_;
        }


   /** The variable to send/receive. */
    private NcVariable ncvar_;

    }
