/*
 * Builds combo boxes whose items are wrapped floats stepping by 0.5 from a minimum to a maximum.
 * Callers select and read these boxes by float value rather than by item. The public factories
 * share one private builder, then set an optional component name and apply a regular or small look
 * through PanGuiUtils. Selection by value compares within 1e-5, so a float that falls between
 * steps leaves the current selection as it was.
 */
package gov.nasa.giss.panoply.ui;

import gov.nasa.giss.text.PrintfFormat;

import javax.swing.JComboBox;

/**
 * A JComboBox that is smart about how to set the value of its items,
 * and properly formats them as strings based on their values.
 */
public final class PanFloatComboBox extends JComboBox<Object> {
    
    private PanFloatComboBox() {
        super();
    }
    
    private PanFloatComboBox(ComboFloat ...choices) {
        super(choices);
    }
    
    /**
     * Adds items from min upward while the current value stays at or below max; with min 1 and max
     * 3 it yields 1, 1.5, 2, 2.5 and 3. Equal min and max give a single item, and a max below min
     * is rejected before any box is made.
     */
    private static PanFloatComboBox create(float min, float max, float step) {
        if (max < min)
            throw new IllegalArgumentException("Max is less than min?");
        
        PanFloatComboBox cb = new PanFloatComboBox();
        for (float current = min; current <= max; current += step)
            cb.addItem(new ComboFloat(current));
        return cb;
    }
    
    /**
     * Uses the regular look and leaves the component name unset.
     */
    public static PanFloatComboBox create(float min, float max) {
        PanFloatComboBox m = create(min, max, 0.5f);
        PanGuiUtils.applyComboBoxUI(PanGuiSize.REGULAR, m);
        return m;
    }
    
    public static PanFloatComboBox create(String name, float min, float max) {
        PanFloatComboBox m = create(min, max, 0.5f);
        if (name != null)
            m.setName(name);
        PanGuiUtils.applyComboBoxUI(PanGuiSize.REGULAR, m);
        return m;
    }
    
    public static PanFloatComboBox createSmall(String name, float min, float max) {
        PanFloatComboBox m = create(min, max, 0.5f);
        if (name != null)
            m.setName(name);
        PanGuiUtils.applyComboBoxUI(PanGuiSize.SMALL, m);
        return m;
    }
    
    /**
     * Accepts an item wrapper as it is, or matches a Float against each item within 1e-5. Any
     * other object, including null, changes nothing.
     */
    @Override public void setSelectedItem(Object item) {
        int isize = getItemCount();
        
        if (item instanceof ComboFloat) {
            // Raw I guess.
            super.setSelectedItem(item);
            return;
        } else if (item instanceof Float) {
            float d = ((Float) item).floatValue();
            for (int i = 0; i < isize; i++) {
                ComboFloat gs = (ComboFloat) getItemAt(i);
                if (Math.abs(gs.getValue() - d) < 1e-5) {
                    super.setSelectedItem(gs);
                    return;
                }
            }
        }
    }
    
    public void setSelectedItem(float size) {
        setValue(size);
    }
    
    /**
     * Reads the float of the selected item, so the box must have a selection when this is called.
     */
    public float getValue() {
        return ((ComboFloat) getItemAt(getSelectedIndex())).getValue();
    }
    
    /**
     * Zero or a negative size selects the first item, which is the minimum the box was built with.
     * Otherwise the first item within 1e-5 is selected, and a value with no match leaves the
     * selection alone.
     */
    public void setValue(float size) {
        if (size <= 0f) {
            super.setSelectedIndex(0);
            return;
        }
        
        int isize = getItemCount();
        for (int i = 0; i < isize; i++) {
            ComboFloat gs = (ComboFloat) getItemAt(i);
            if (Math.abs(gs.getValue() - size) < 1e-5) {
                super.setSelectedItem(gs);
                return;
            }
        }
    }
    
    /**
     * A float object for use in the combo box
     */
    static class ComboFloat {
        private final float size_;
        
        public ComboFloat(float size) {
            size_ = size;
        }
        
        public float getValue() {
            return size_;
        }
        
        /**
         * A zero value is shown as None; every other value goes through PrintfFormat.PFORMAT_4G.
         */
        @Override public String toString() {
            if (size_ == 0f)
                return "None";
            else
                return PrintfFormat.PFORMAT_4G.sprintg(size_);
        }
    }
    
}
