/*
 * Holds a table's look as a map from ThemeKey to value. The no-argument constructor sets defaults,
 * and the varargs constructor checks key/value pairs and lays them over those defaults. Each
 * getter reads its key and falls back to a fixed default when the entry is absent or of the wrong
 * type. Background colors cycle by row index to give striped rows. Static factories build each
 * named theme on first request and return the same instance afterwards, three of them under a
 * shared lock, and getHeaderTheme writes a header theme into the map when none is stored.
 */
package gov.nasa.giss.ui.table;

import java.awt.Color;
import java.util.Hashtable;

/**
 * Provides the Look and Feel for a table.
 */
public class TableTheme
   {
   /**
    * Expected value types: Boolean for the two grid-line flags, Color for the grid and foreground
    * colors, a Color or Color array for backgrounds, and a TableHeaderTheme for the header.
    */
   public enum ThemeKey
      {
      VERT_GRID_LINES,
      HORZ_GRID_LINES,
      GRID_COLOR,
      FOREGROUND_COLOR,
      BACKGROUND_COLORS,
      HEADER_THEME
      };
   
   //
   // Private Constants
   //
   
   private static final Color GRAY_217 = new Color(217, 217, 217);
   private static final Color GRAY_221 = new Color(221, 221, 221);
   private static final Color GRAY_229 = new Color(229, 229, 229);
   private static final Color GRAY_240 = new Color(240, 240, 240);
   private static final Color GRAY_245 = new Color(245, 245, 245);
   /**
    * Guards lazy creation in getSpreadsheetTheme, getCandyStripeTheme and getHudTheme.
    */
   private static final Object SINGLETON_LOCK = new Object();
   private static final Color AQUA_BLUE = new Color(237, 243, 254);
   private static final Color PALE_GREEN = new Color(221, 255, 221);
   private static final Color PALE_RED = new Color(255, 221, 221);
   private static final Color PALE_YELLOW = new Color(255, 255, 221);
   
   //
   // Private Data
   //
   
   private static TableTheme appleYosemiteTheme_;
   /**
    * Cached shared instances, null until their factory is first called.
    */
   private static TableTheme appleAquaTheme_;
   private static TableTheme appleGraphiteTheme_;
   private static TableTheme fanfoldTheme_;
   private static TableTheme fanfoldVTheme_;
   private static TableTheme spreadsheetTheme_;
   private static TableTheme candyStripeTheme_;
   private static TableTheme hudTheme_;

   /**
    * Hashtable throws on a null key or value; the varargs constructor tests for both before
    * inserting.
    */
   private Hashtable<ThemeKey, Object> themeProps_  = new Hashtable<ThemeKey, Object>();
   
   //
   // Public Constructors
   //
   
   /**
    * Creates an instance with default settings.
    */
   public TableTheme()
      {
      // Initialize defaults
      themeProps_.put(ThemeKey.VERT_GRID_LINES, false);
      // Defaults: no grid lines, one white background for every row, black text and a light gray
      // grid; no header theme is set.
      themeProps_.put(ThemeKey.HORZ_GRID_LINES, false);
      themeProps_.put(ThemeKey.BACKGROUND_COLORS, new Color[] { Color.WHITE });
      themeProps_.put(ThemeKey.FOREGROUND_COLOR, Color.BLACK);
      themeProps_.put(ThemeKey.GRID_COLOR, GRAY_240);
      }

   /**
    * Overwrite settings depending on property count and keys.
    */
   public TableTheme(Object... props)
      {
      // Initialize defaults
      this();

      // A list such as (VERT_GRID_LINES, true, GRID_COLOR) has three items and is rejected.
      if ((props.length % 2) != 0)
         throw new IllegalArgumentException
            ("Count of properties and keys must be a multiple of 2.");
      
      // Pairs are applied in order, so a later pair for the same key replaces both an earlier one
      // and the default.
      for (int i=0; i<props.length; i+=2)
         {
         // Errors name the pair index i/2, so a bad key at i 4 is reported as property 2.
         if (props[i] == null)
            throw new IllegalArgumentException
               ("Property " + (i/2) + " key is null.");

         if (!(props[i] instanceof ThemeKey))
            throw new IllegalArgumentException
               ("Property " + (i/2) + " key is not a ThemeKey.");

         // Values are only checked for null here; a value of the wrong type is accepted and later
         // ignored by its getter.
         if (props[i+1] == null)
            throw new IllegalArgumentException
               ("Property " + props[i] + " cannot be null.");
         
         themeProps_.put((ThemeKey)props[i], props[i+1]);
         }
      }
   
 	///////////////////////////////////////////////////////////////////////////
	//
	// Accessor Methods
	//
 	///////////////////////////////////////////////////////////////////////////

   /**
    * Returns the theme for the table header.
    * @return Returns the headerTheme.
    */
   public TableHeaderTheme getHeaderTheme()
      {
      // When the entry is absent or of the wrong type, an old-style header theme is stored and
      // returned, so later calls get that same object. On a shared theme, every user sees this
      // change.
      Object o = themeProps_.get(ThemeKey.HEADER_THEME);
      if (!(o instanceof TableHeaderTheme))
         {
         o = TableHeaderTheme.getOldMacosTheme();
         themeProps_.put(ThemeKey.HEADER_THEME, o);
         }
      return (TableHeaderTheme)o;
      }
   
   /////////////////////////////////////////////////////////////////////////////
   //
   // Public Methods
   //
   /////////////////////////////////////////////////////////////////////////////
   
   /**
    * Returns true if shows grid lines, false otherwise.
    */
   public boolean getShowGrid()
      { return getShowVerticalLines() || getShowHorizontalLines(); }
   
   public boolean getShowVerticalLines()
      {
      Object o = themeProps_.get(ThemeKey.VERT_GRID_LINES);
      // Any non-Boolean value, including an absent entry, reads as false.
      if (o instanceof Boolean)
         return (Boolean)o;
      return false;
      }
   
   public boolean getShowHorizontalLines()
      {
      Object o = themeProps_.get(ThemeKey.HORZ_GRID_LINES);
      if (o instanceof Boolean)
         return (Boolean)o;
      return false;
      }
   
   public Color getForeground()
      {
      Object o = themeProps_.get(ThemeKey.FOREGROUND_COLOR);
      if (o instanceof Color)
         return (Color)o;
      return Color.BLACK;
      }

   public Color getBackground(int row)
      {
      Object o = themeProps_.get(ThemeKey.BACKGROUND_COLORS);
      // A single Color paints every row the same.
      if (o instanceof Color)
         return (Color)o;
      
      if (o instanceof Color[])
         {
         Color colors[] = (Color[])o;
         
         // An empty array falls back to white instead of taking a remainder by zero.
         if (colors.length == 0)
            return Color.WHITE;
         
         // Rows cycle through the array: with { WHITE, GRAY_245 }, row 3 gives 3 % 2 = 1 and so
         // GRAY_245. row must be non-negative, since a negative remainder is not a valid index.
         return colors[row % colors.length];
         }
      return Color.WHITE;
      }

   public Color getGridColor()
      {
      Object o = themeProps_.get(ThemeKey.GRID_COLOR);
      if (o instanceof Color)
         return (Color)o;
      // Same fallback gray as the constructor default.
      return GRAY_240;
      }

   /////////////////////////////////////////////////////////////////////////////

   public static TableTheme getMacosYosemiteTheme()
      {
      // Built on first call and reused. This theme alone pairs with the newer header theme; the
      // others that set a header theme use the old one.
      if (appleYosemiteTheme_ == null)
         appleYosemiteTheme_ = new TableTheme(
            ThemeKey.VERT_GRID_LINES, true, 
            ThemeKey.HORZ_GRID_LINES, false,
            ThemeKey.GRID_COLOR, GRAY_240,
            ThemeKey.BACKGROUND_COLORS, new Color[] { Color.WHITE, GRAY_245 },
            ThemeKey.HEADER_THEME, TableHeaderTheme.getMacosYosemiteTheme());

      return appleYosemiteTheme_;
      }
   
   public static TableTheme getMacosGraphiteTheme()
      {
      if (appleGraphiteTheme_ == null)
         appleGraphiteTheme_ = new TableTheme(
            ThemeKey.VERT_GRID_LINES, true,
            ThemeKey.HORZ_GRID_LINES, false,
            ThemeKey.GRID_COLOR, GRAY_221,
            ThemeKey.BACKGROUND_COLORS, new Color[] { Color.WHITE, GRAY_240 },
            ThemeKey.HEADER_THEME, TableHeaderTheme.getOldMacosTheme());
      
      return appleGraphiteTheme_;
      }
      
   public static TableTheme getMacosAquaTheme()
      {
      if (appleAquaTheme_ == null)
         appleAquaTheme_ = new TableTheme(
            ThemeKey.VERT_GRID_LINES, true, 
            ThemeKey.HORZ_GRID_LINES, false,
            ThemeKey.GRID_COLOR, GRAY_217,
            ThemeKey.BACKGROUND_COLORS, new Color[] { Color.WHITE, AQUA_BLUE },
            ThemeKey.HEADER_THEME, TableHeaderTheme.getOldMacosTheme());
      
      return appleAquaTheme_;
      }
         
   public static TableTheme getFanfoldTheme()
      {
      // Sets no grid color or header theme, so the default GRAY_240 and, through getHeaderTheme,
      // the old header theme apply.
      if (fanfoldTheme_ == null)
         fanfoldTheme_ = new TableTheme(
            ThemeKey.VERT_GRID_LINES, false, 
            ThemeKey.HORZ_GRID_LINES, false,
            ThemeKey.BACKGROUND_COLORS, new Color[] { Color.WHITE, PALE_GREEN });

      return fanfoldTheme_;
      }

   public static TableTheme getFanfoldVTheme()
      {
      if (fanfoldVTheme_ == null)
         fanfoldVTheme_ = new TableTheme(
            ThemeKey.VERT_GRID_LINES, true, 
            ThemeKey.HORZ_GRID_LINES, false,
            ThemeKey.GRID_COLOR, GRAY_229,
            ThemeKey.BACKGROUND_COLORS, new Color[] { Color.WHITE, PALE_GREEN });
      
      return fanfoldVTheme_;
      }
         
   public static TableTheme getSpreadsheetTheme()
      {
      // The null test and the creation both sit inside the lock, so concurrent first calls build
      // one instance.
      synchronized (SINGLETON_LOCK)
         {
         if (spreadsheetTheme_ == null)
            spreadsheetTheme_ = new TableTheme(
               ThemeKey.VERT_GRID_LINES, true,
               ThemeKey.HORZ_GRID_LINES, false,
               ThemeKey.GRID_COLOR, GRAY_229,
               ThemeKey.BACKGROUND_COLORS, new Color[] { PALE_YELLOW, PALE_GREEN });
         }

      return spreadsheetTheme_;
      }

   public static TableTheme getCandyStripeTheme()
      {
      synchronized (SINGLETON_LOCK)
         {
         if (candyStripeTheme_ == null)
            candyStripeTheme_ = new TableTheme(
               ThemeKey.VERT_GRID_LINES, false,
               ThemeKey.HORZ_GRID_LINES, false,
               ThemeKey.GRID_COLOR, GRAY_229,
               ThemeKey.BACKGROUND_COLORS, new Color[] { Color.WHITE, PALE_RED });
         }

      return candyStripeTheme_;
      }

   public static TableTheme getHudTheme()
      {
      synchronized (SINGLETON_LOCK)
         {
         // The only theme here that changes the foreground, giving white text on black and dark
         // gray rows.
         if (hudTheme_ == null)
            hudTheme_ = new TableTheme(
               ThemeKey.VERT_GRID_LINES, true,
               ThemeKey.HORZ_GRID_LINES, false,
               ThemeKey.GRID_COLOR, Color.GRAY,
               ThemeKey.BACKGROUND_COLORS, new Color[]{ Color.BLACK, Color.DARK_GRAY },
               ThemeKey.FOREGROUND_COLOR, Color.WHITE);
         }
      
      return hudTheme_;
      }
   }
