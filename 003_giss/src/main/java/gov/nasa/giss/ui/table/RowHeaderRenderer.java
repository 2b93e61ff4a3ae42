/*
 * Renders each row-header cell as a label painted over a vertical gradient. The gradient colors
 * and the borders come from a TableHeaderTheme and depend on window focus and on whether the row
 * falls in the pressed or selected range. Callers set those ranges with setPressedRows,
 * setSelectedRows or clear. getTableCellRendererComponent then builds the row's border and stores
 * its gradient colors in topColor_ and bottomColor_, which paintComponent reads, so painting shows
 * the colors from the latest call. setTheme fixes the font and the emphasized flag, and updateUI
 * and getUIClassID switch to the emphasized label UI when that flag is set.
 */
package gov.nasa.giss.ui.table;

import gov.nasa.giss.graphics.GraphicUtils;
import gov.nasa.giss.ui.plaf.EmphasizedLabelUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

/**
 * Provides a column header for a row number.
 */
public class RowHeaderRenderer
   extends JLabel
   implements TableCellRenderer
   {
   //
   // Private Constants
   //
   private static final String EMPHASIZED_CLASS_ID = "EmphasizedLabelUI";
   
   // From JTable
   private JTable table_;
   
   // From Theme
   private TableHeaderTheme theme_;

   // State Indicators
   private int[] pressedRows_ = { -1, -1 };
   /**
    * Each range holds two inclusive endpoints in either order; -1 in either slot means no range,
    * so {4, 1} covers rows 1 to 4.
    */
   private int[] selectedRows_ = { -1, -1 };
   
   // Cached Colors
   private Color topColor_;
   /**
    * Start as the theme's unselected colors and are replaced for each rendered cell.
    */
   private Color bottomColor_;
   
   // Custom Label
   private boolean emphasized_;
   
   /**
    * Creates a new instance.
    */
   public RowHeaderRenderer()
      {
      this(TableHeaderTheme.getMacosYosemiteTheme());
      }
   
   /**
    * Creates a new instance.
    * @param theme - look and feel for the header
    */
   public RowHeaderRenderer(TableHeaderTheme theme)
      {
      super("");
      // setTheme records the emphasized flag but does not reinstall the UI, so the emphasized UI
      // takes effect only at the next updateUI call.
      setTheme(theme);
      // The label's UI then paints no background of its own; paintComponent fills the gradient
      // first instead.
      setOpaque(false);
      }
   
   /**
    * Creates a new instance for the specified table.
    * @param table - the parent table
    */
   public RowHeaderRenderer(JTable table)
      {
      // Uses the default theme; the stored table then takes precedence over the table argument
      // when the renderer looks up its window.
      this();
      table_ = table;
      }
   
   //---------------------------------------------------------------------------
   //
   // Propeties
   //
   //---------------------------------------------------------------------------

   /**
    * Returns the current theme.
    */
   public TableHeaderTheme getTheme()
      { return theme_; }
   
   /**
    * Sets a new theme.
    * @param theme
    */
   public void setTheme(TableHeaderTheme theme)
      {
      // The theme must not be null, since its colors are read at once.
      theme_ = theme;
     
      // All top colors...
      topColor_ = theme_.getColor(TableHeaderTheme.ThemeKey.UNSELECTED_TOP_COLOR);

      // All bottom colors...
      bottomColor_ = theme_.getColor(TableHeaderTheme.ThemeKey.UNSELECTED_BOTTOM_COLOR);

      // Set font style...
      int fstyle = theme_.getInt(TableHeaderTheme.ThemeKey.FONT_STYLE);
      // The theme's style value, such as Font.BOLD, is applied to the look and feel's table header
      // font.
      setFont(UIManager.getFont("TableHeader.font").deriveFont(fstyle));
      emphasized_ = theme_.getBoolean(TableHeaderTheme.ThemeKey.FONT_EMPHASIZED);
      }
   
   //---------------------------------------------------------------------------
   // JLabel Methods
   
   /**
    * Calls to this method from the superclass's constructor use the
    * default UI because emphasized_ isn't yet initialized.
    */
   @Override
   public void updateUI()
      {
      if (emphasized_)
         {
         // A UI registered under the emphasized class ID is used if the look and feel has one;
         // otherwise the emphasized UI is built directly.
         if (UIManager.get(getUIClassID()) != null)
            setUI((EmphasizedLabelUI)UIManager.getUI(this));
         else
            setUI(EmphasizedLabelUI.createUI(this));
         }
      else
         super.updateUI();
      }
   
   @Override
   public String getUIClassID()
      {
      // Returning the emphasized ID here is what makes the UIManager lookups in updateUI find that
      // entry.
      if (emphasized_)
         return EMPHASIZED_CLASS_ID;
      return super.getUIClassID();
      }
   
   //---------------------------------------------------------------------------
   
   /**
    * Clears the state of the table header.
    */
   public void clear()
      {
      // Setting -1 marks both ranges empty, so no row counts as pressed or selected.
      pressedRows_[0] = -1;
      pressedRows_[1] = -1;
      selectedRows_[0] = -1;
      selectedRows_[1] = -1;
      }
   
   /**
    * Sets the pressed rows.
    * @param row0 - first pressed row
    * @param row1 - ending pressed row
    */
   public void setPressedRows(int row0, int row1)
      {
      // Pressing clears the selected range, so after this call only the pressed range is set.
      pressedRows_[0] = row0;
      pressedRows_[1] = row1;
      selectedRows_[0] = -1;
      selectedRows_[1] = -1;
      }
   
   /**
    * Returns the selected rows.
    */
   public int[] getSelectedRows()
      { return selectedRows_; }
   
   /**
    * Sets the selected rows.
    * @param row0 - first selected row
    * @param row1 - ending selected row
    */
   public void setSelectedRows(int row0, int row1)
      {
      // Likewise clears the pressed range, leaving only the selection.
      selectedRows_[0] = row0;
      selectedRows_[1] = row1;
      pressedRows_[0] = -1;
      pressedRows_[1] = -1;
      }
   
   //---------------------------------------------------------------------------
   // TableCellRenderer Methods
   
   /**
    * {@inheritDoc}
    */
   @Override
   public Component getTableCellRendererComponent(JTable table, Object value,
         boolean isSelected, boolean hasFocus, int row, int col)
      {
      // value must be non-null, since toString is called on it.
      setText(value.toString());
      
      // The window is found from the table passed at construction, or from the table argument when
      // none was passed.
      Window window = SwingUtilities.getWindowAncestor(table_ != null ? table_ : table);
      if (window == null)
         {
         // No border set when not added to display list.
         return this;
         }

      // When the window lacks focus, every color chosen below falls back to its unselected form.
      boolean windowHasFocus = window.isFocused();

      // Bottom
      Color bcolor = theme_.getColor(TableHeaderTheme.ThemeKey.BOTTOM_BORDER_COLOR);
      
      // Left
      Border leftSpacerBorder = 
         BorderFactory.createCompoundBorder(
               BorderFactory.createMatteBorder(0,1,0,0,
                  getLeftBorderColor(row, windowHasFocus)), 
               BorderFactory.createEmptyBorder(1,4,0,4));

      // Right
      Border bottomRightBorder = 
         BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0,0,1,0,bcolor),
            BorderFactory.createMatteBorder(0,0,0,1,
               getRightBorderColor(row, windowHasFocus)));
         
      // Nesting gives, from the outside in, the bottom line, the right line, the left line and
      // then the padding, for total insets of 1 top, 5 left, 1 bottom and 5 right.
      setBorder(
         BorderFactory.createCompoundBorder(bottomRightBorder, leftSpacerBorder));

      // Kept for paintComponent, which draws the gradient from these two fields.
      topColor_ = getTopColor(row, windowHasFocus);
      bottomColor_ = getBottomColor(row, windowHasFocus);
      return this;
      }
   
   //---------------------------------------------------------------------------
   
   private Color getTopColor(int row, boolean windowHasFocus)
      {
      if (!windowHasFocus) 
         return theme_.getColor(TableHeaderTheme.ThemeKey.UNSELECTED_TOP_COLOR);

      // Checks run from most specific to least: selected and pressed, then selected, then pressed.
      // Row 3 inside a selection of 2..5 with no press gets SELECTED_TOP_COLOR.
      if (isSelectedRow(row) && isPressedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.PRESSED_SELECTED_TOP_COLOR);

      if (isSelectedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.SELECTED_TOP_COLOR);

      if (isPressedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.PRESSED_UNSELECTED_TOP_COLOR);
         
      return theme_.getColor(TableHeaderTheme.ThemeKey.UNSELECTED_TOP_COLOR);
      }

   /**
    * Follows the same order as getTopColor, using the bottom keys.
    */
   private Color getBottomColor(int row, boolean windowHasFocus)
      {
      if (!windowHasFocus)
         return theme_.getColor(TableHeaderTheme.ThemeKey.UNSELECTED_BOTTOM_COLOR);
      
      if (isSelectedRow(row) && isPressedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.PRESSED_SELECTED_BOTTOM_COLOR);

      if (isSelectedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.SELECTED_BOTTOM_COLOR);

      if (isPressedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.PRESSED_UNSELECTED_BOTTOM_COLOR);
         
      return theme_.getColor(TableHeaderTheme.ThemeKey.UNSELECTED_BOTTOM_COLOR);
      }

   private Color getLeftBorderColor(int row, boolean windowHasFocus)
      {
      if (!windowHasFocus)
         return theme_.getColor(TableHeaderTheme.ThemeKey.LEFT_UNSELECTED_BORDER_COLOR);

      // Selected rows use the same left color whether or not they are also pressed.
      if (isSelectedRow(row) && isPressedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.LEFT_SELECTED_BORDER_COLOR);
         
      if (isSelectedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.LEFT_SELECTED_BORDER_COLOR);
         
      if (isPressedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.LEFT_PRESSED_UNSELECTED_BORDER_COLOR);
         
      return theme_.getColor(TableHeaderTheme.ThemeKey.LEFT_UNSELECTED_BORDER_COLOR);
      }

   private Color getRightBorderColor(int row, boolean windowHasFocus)
      {
      if (!windowHasFocus)
         return theme_.getColor(TableHeaderTheme.ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR);

      // The right edge only tells selected from unselected; a pressed row gets the unselected
      // color.
      if (isSelectedRow(row))
         return theme_.getColor(TableHeaderTheme.ThemeKey.RIGHT_SELECTED_BORDER_COLOR);
         
      return theme_.getColor(TableHeaderTheme.ThemeKey.RIGHT_UNSELECTED_BORDER_COLOR);
      }
   
   private boolean isPressedRow(int row)
      {
      if ((pressedRows_[0] == -1) || (pressedRows_[1] == -1))
         return false;
      
      // Swapped endpoints are handled by testing the reversed interval.
      if (pressedRows_[1] < pressedRows_[0])
         return (row >= pressedRows_[1]) & (row <= pressedRows_[0]);
      return (row >= pressedRows_[0]) & (row <= pressedRows_[1]);
      }
   
   private boolean isSelectedRow(int row)
      {
      if ((selectedRows_[0] == -1) || (selectedRows_[1] == -1))
         return false;
      
      if (selectedRows_[1] < selectedRows_[0])
         return (row >= selectedRows_[1]) & (row <= selectedRows_[0]);
      return (row >= selectedRows_[0]) & (row <= selectedRows_[1]);
      }
   
   //---------------------------------------------------------------------------
   // JLabel Methods
   
   /**
    * {@inheritDoc}
    */
   @Override
   public void paintComponent(Graphics g)
      {
      // The returned graphics are disposed once painting ends.
      Graphics2D g2d = GraphicUtils.createAntialiasedGfx(g);

      // The top color at y 0 blends to the bottom color at the component's height, so the gradient
      // spans the whole cell.
      g2d.setPaint(new GradientPaint(0, 0,
         topColor_, 0, getHeight(), bottomColor_));
      g2d.fillRect(0,0,getWidth(),getHeight());

      // Text is drawn after the fill so it sits on top of the gradient.
      super.paintComponent(g2d);
      
      g2d.dispose();   
      }
   }
