/*
 * Offers a fixed list of grid spacings in a combo box, running from none through 90 down to 0.1.
 * An entry can be selected by item, by float or by matching text. Every box made by the two
 * factories holds the same static spacing objects with NONE first; only the look size and the
 * optional name differ. Null, and spacings at or below zero, map to NONE.
 */
package gov.nasa.giss.panoply.ui;

import gov.nasa.giss.panoply.util.PanGridSpacing;

import javax.swing.JComboBox;

public final class PanGridSpacingComboBox extends JComboBox<PanGridSpacing> {
    
    private static final PanGridSpacing NONE = new PanGridSpacing(0f);

    /**
     * Order matters only for display and for lookup, which takes the first entry that matches;
     * 2f/3f and 0.3333333f sit within the 1e-5 tolerance of inputs near two thirds and one third.
     */
    private static final PanGridSpacing[] CHOICES = {
        NONE,
        new PanGridSpacing(90),
        new PanGridSpacing(60),
        new PanGridSpacing(45),
        new PanGridSpacing(30),
        new PanGridSpacing(20),
        new PanGridSpacing(15),
        new PanGridSpacing(10),
        new PanGridSpacing(8),
        new PanGridSpacing(6),
        new PanGridSpacing(5), 
        new PanGridSpacing(4),
        new PanGridSpacing(3),
        new PanGridSpacing(2.5f), 
        new PanGridSpacing(2), 
        new PanGridSpacing(1),
        new PanGridSpacing(2f/3f),
        new PanGridSpacing(0.5f),
        new PanGridSpacing(0.3333333f),
        new PanGridSpacing(0.25f),
        new PanGridSpacing(0.2f),
        new PanGridSpacing(0.1f)
    };
    
    private PanGridSpacingComboBox(PanGuiSize size, String name) {
        super(CHOICES);
        if (name != null)
            setName(name);
        PanGuiUtils.applyComboBoxUI(size, this);
    }

    public static PanGridSpacingComboBox create(String name) {
        return new PanGridSpacingComboBox(PanGuiSize.REGULAR, name);
    }
    
    public static PanGridSpacingComboBox createSmall(String name) {
        return new PanGridSpacingComboBox(PanGuiSize.SMALL, name);
    }
    
    /**
     * Tries each case in turn: null goes to NONE, a spacing item is taken as it is, a Float is
     * matched within 1e-5 of an item, and then any object whose toString equals an item's text is
     * matched. If none of these succeeds, the selection stays. A Float with no numeric match still
     * falls through to the text comparison.
     */
    @Override public void setSelectedItem(Object item) {
        if (item == null) {
            super.setSelectedItem(NONE);
            return;
        }
        
        if (item instanceof PanGridSpacing) {
            // Raw I guess.
            super.setSelectedItem(item);
            return;
        }
        
        int isize = getItemCount();
        if (item instanceof Float) {
            float d = ((Float) item).floatValue();
            for (int i = 0; i < isize; i++) {
                PanGridSpacing gs = getItemAt(i);
                if (Math.abs(gs.getValue() - d) < 1e-5) {
                    super.setSelectedItem(gs);
                    return;
                }
            }
        }
        String s = item.toString();
        for (int i = 0; i < isize; i++) {
            PanGridSpacing gs = getItemAt(i);
            if (gs.toString().equals(s)) {
                super.setSelectedItem(gs);
                return;
            }
        }
    }
    
    public void setSelectedItem(float spacing) {
        setSpacing(spacing);
    }
    
    /**
     * Sends positive values through the Float branch of setSelectedItem. For example, 0.333333 is
     * within 1e-5 of the stored 0.3333333 and selects that entry.
     */
    public void setSpacing(float spacing) {
        if (spacing <= 0f) {
            super.setSelectedItem(NONE);
            return;
        }
        setSelectedItem(Float.valueOf(spacing));
    }
    
    /**
     * Returns the float of the selected spacing; NONE was built with 0, so a result of zero means
     * the NONE entry is selected.
     */
    public float getSpacing() {
        PanGridSpacing gs = getItemAt(getSelectedIndex());
        return gs.getValue();
    }
    
}
