/*
 * Draws the grid lines of one GissTable cell and reserves padding around its content. An
 * unselected cell gets a bottom line and a right line in the table's grid color, each only when
 * the table shows that kind of line. A selected cell always gets a bottom line in its row's theme
 * background, plus a half-transparent right line in the grid color when vertical lines are shown.
 */
package gov.nasa.giss.ui.table;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Provides a border for displaying line around a table cell.
 */
public class GissTableCellBorder
   extends AbstractBorder
   {
   private GissTable table_;
   private int row_;
   private boolean selected_;
   
   /**
    * Creates an instance for the specified table.
    * @param table
    */
   public GissTableCellBorder(GissTable table, int row, int col,
      boolean selected, boolean focused)
      {
      table_ = table;
      row_ = row;
      selected_ = selected;
      }
   
   //---------------------------------------------------------------------
   // AbstractBorder Methods
   
   /**
    * {@inheritDoc}
    */
   public void paintBorder(Component c, Graphics g,
      int x, int y, int width, int height)
      {
      int w = width;
      // Height comes from the table's row height, not the height argument; with y 0 and rows 16
      // high, the bottom line lands at y 15.
      int h = table_.getRowHeight();
      Color gc = table_.getGridColor();
      
      if (!selected_)
         {
         if (table_.getShowHorizontalLines())
            {
            g.setColor(gc);
            g.drawLine(x, y + h - 1, x + w, y + h - 1);
            }
         
         if (table_.getShowVerticalLines())
            {
            g.setColor(gc);
            g.drawLine(x + w - 1, y, x + w - 1, y + h);
            }
         
         return;
         }
      
      TableTheme theme = table_.getTheme();
      // Without a theme, the look and feel's table background is used.
      Color hc = theme == null ? 
    		  UIManager.getColor("Table.background") : theme.getBackground(row_);
      g.setColor(hc);
      
      g.drawLine(x, y + h - 1, x + w, y + h - 1);
      
      if (table_.getShowVerticalLines())
         {
         // Alpha 128 of 255 lets about half of the underlying color show through.
         g.setColor(new Color(gc.getRed(), gc.getGreen(), gc.getBlue(), 128));
         
         g.drawLine(x + w - 1, y, x + w - 1, y + h);
         }
      }
   
   /**
    * {@inheritDoc}
    */
   public Insets getBorderInsets(Component c)
      {
      return getBorderInsets(c, new Insets(0, 0, 0, 0));
      }
   
   /**
    * {@inheritDoc}
    */
   @Override
   public Insets getBorderInsets(Component c, Insets insets)
      {
      // A JButton keeps whatever insets were passed in, so through the one-argument form it gets
      // none.
      if (!(c instanceof JButton))
         {
         insets.right = 3;
         insets.left = 3;
         insets.bottom = 1;
         insets.top = 1;
         }
      return insets;
      }
   
   /**
    * {@inheritDoc}
    */
   public boolean isBorderOpaque()
      { return true; }
   }
