package gov.nasa.giss.ui.table;

import javax.swing.table.DefaultTableModel;

/**
 * Model for a table that shows row numbers.
 */
public class TableRowHeaderModel
   extends DefaultTableModel
   {
   /**
    * Null when built with the no-argument constructor until setValues is first called. The array passed in is kept by reference,
    * and setValues writes into it in place.
    */
   private String[] values_;
   
   /**
    * Creates an instance without row numbers.
    */
   public TableRowHeaderModel()
      {
      }
   
   /**
    * Creates an instance with the specified row numbers.
    * @param values
    */
   public TableRowHeaderModel(String[] values)
      {
      values_ = values;
      }
   
   /**
    * Sets new values for the header rows.
    * @param newvals
    * @throw IllegalArgumentException if new values array is the wrong size.
    */
   public void setValues(String[] newvals)
      {
      // The row count is fixed by the first array, so replacements must have the same length.
      if (values_ == null)
         values_ = new String[newvals.length];
      if (newvals.length != values_.length)
         throw new IllegalArgumentException("New values array the wrong size");
      for (int i=0; i<values_.length; i++)
         values_[i] = newvals[i];
      fireTableDataChanged();
      fireTableStructureChanged();
      }
   
   //---------------------------------------------------------------------
   // DefaultTableModel Methods
   
   public int getColumnCount()
      { return 1; }

   public int getRowCount()
       {
       // With no values array the length lookup fails and the table reports 0 rows.
       try
          { return values_.length; }
       catch (Exception exc)
          { return 0; }
       }

   public Class<?> getColumnClass(int col)
      { return String.class; }

   public String getColumnName(int col)
      { return ""; }
   
   public Object getValueAt(int row, int col)
      { return values_[row]; }
          
   public boolean isCellEditable(int row, int col)
      { return false; }
   }
