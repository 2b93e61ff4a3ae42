/*
 * Lets the user pick one dimension from each of the two arrays shown in a plot frame so the two
 * can be advanced together. The dialog reads both slice panels from the frame's array controls and
 * builds one radio group per array. A group lists only dimensions with at least two steps that
 * have a same-length dimension in the other array. Each group's current pick is kept in
 * selectedSlicers_, and picking in one group moves the other group to a same-length dimension.
 * After the modal dialog closes, callers read isSuccessful and getSlicers.
 */
package gov.nasa.giss.panoply.action.dialog;

import gov.nasa.giss.data.nc.NcArray;
import gov.nasa.giss.math.MathUtils;
import gov.nasa.giss.panoply.plotui.PanArrayControls;
import gov.nasa.giss.panoply.plotui.PanArraySlicePanel;
import gov.nasa.giss.panoply.plotui.PanArraySlicer;
import gov.nasa.giss.panoply.plotui.PanControlsTabbedPane;
import gov.nasa.giss.panoply.plotui.PanPlotFrame;
import gov.nasa.giss.panoply.ui.PanGuiConstants;
import gov.nasa.giss.ui.QuickBox;
import gov.nasa.giss.ui.label.MultiLineLabel;
import gov.nasa.giss.util.PlatformUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import net.schmunk.ui.FGConstraint;
import net.schmunk.ui.FlexingGridLayout;

/**
 * Dialog window which interacts with PanArraySlicers to allow linking the dimensions of two
 * arrays.
 */
public class PanLinkDimensionsDialog extends JDialog
{
   private final PanPlotFrame pframe_;
   /**
    * Index 0 is the first array's slice panel and 1 the second's; every other per-array field in
    * this class uses the same index.
    */
   private PanArraySlicePanel[] spanels_ = new PanArraySlicePanel[2];
   /**
    * Current pick of each radio group, written by SlicerButton.setSelected and handed out by
    * getSlicers; an entry is null until a button in that group has been selected.
    */
   private PanArraySlicer[] selectedSlicers_ = new PanArraySlicer[2];
   /**
    * Buttons per array, indexed like the slice panel's items, so an entry for a null or
    * single-step slicer stays null.
    */
   private SlicerButton[][] buttons_ = new SlicerButton[2][];

   /**
    * Set only by the Link button: true when the two picks have the same length.
    */
   private boolean success_;

   private JButton makeButton_;
   private JButton cancelButton_;


   public PanLinkDimensionsDialog(PanPlotFrame pframe)
   {
      // Modal, so a caller's setVisible(true) blocks until Link or Cancel hides the dialog.
      super(pframe, "Link Variable Dimensions", true);
      pframe_ = pframe;

      // Layout must come first, because attachListeners uses the buttons that createLayout
      // creates.
      createLayout();
      attachListeners();
   }


   private final void createLayout()
   {
      PanControlsTabbedPane ctpane = pframe_.getControlsTabbedPane();
      PanArrayControls spanel = (PanArrayControls) ctpane.getComponent("array-controls");
      spanels_[0] = spanel.getSlicePanel(0);
      spanels_[1] = spanel.getSlicePanel(1);

      setResizable(false);

      MultiLineLabel infolabel = new MultiLineLabel("To advance both arrays at the same time using " +
         "the dimension setting controls, choose one dimension from each to link. " +
         "Selections must have the same length." , 72, 2);

      JPanel spanel0 = null;
      JPanel spanel1 = null;

      // Each call also preselects the first matching dimension of its own array, without looking
      // at the other group's preselection, so the two initial picks can differ in length.
      spanel0 = makeSlicePanel(0);
      spanel1 = makeSlicePanel(1);

      Dimension spanel0Size = spanel0.getPreferredSize();
      Dimension spanel1Size = spanel1.getPreferredSize();
      Dimension infoSize = infolabel.getPreferredSize();

      // The widest of the three preferred widths is applied to both slice panels so they line up
      // with each other and with the text; widths 300, 250 and 420 give both panels 420.
      int minwidth = MathUtils.max(new int[]{spanel0Size.width, spanel1Size.width, infoSize.width});
      spanel0Size.width = minwidth;
      spanel1Size.width = minwidth;
      spanel0.setPreferredSize(spanel0Size);
      spanel0.setMinimumSize(spanel0Size);
      spanel1.setPreferredSize(spanel1Size);
      spanel1.setMinimumSize(spanel1Size);

      spanel0.setAlignmentX(Component.LEFT_ALIGNMENT);
      spanel1.setAlignmentX(Component.LEFT_ALIGNMENT);

      cancelButton_ = new JButton("Cancel");
      makeButton_ = new JButton("Link");

      QuickBox buttonBox;
      // On Mac the confirming button sits last, right of Cancel; elsewhere Link comes first.
      if(PlatformUtils.isMacintosh())
      {
         buttonBox = QuickBox.createRightBox(cancelButton_, makeButton_);
      }
      else
      {
         buttonBox = QuickBox.createRightBox(makeButton_, cancelButton_);
      }


      JPanel contentPanel = new JPanel();
      FlexingGridLayout fgl = new FlexingGridLayout(1,16, 0, 2);
      contentPanel.setLayout(fgl);
      contentPanel.setBorder(PanGuiConstants.STD2_BORDER);
      contentPanel.add(infolabel, new FGConstraint(0,0));
      contentPanel.add(spanel0, new FGConstraint(0,8));
      contentPanel.add(Box.createVerticalStrut(2), new FGConstraint(0,9));
      contentPanel.add(spanel1, new FGConstraint(0,10));
      contentPanel.add(Box.createVerticalStrut(2), new FGConstraint(0,11));
      contentPanel.add(buttonBox, new FGConstraint(0,13, 1.0));

      getContentPane().add(contentPanel);

      // Pressing Enter activates Link.
      getRootPane().setDefaultButton(makeButton_);

      pack();

      // Centers the dialog over the frame: a frame at x=100 that is 800 wide, with content 400
      // wide, puts the dialog at 100+200=300.
      Rectangle frameBounds = pframe_.getBounds();
      Dimension psize = getContentPane().getPreferredSize();
      int x = (frameBounds.width - psize.width)/2;
      int y = (frameBounds.height - psize.height)/2;

      setLocation(frameBounds.x+x, frameBounds.y+y);

   }


   private final void attachListeners()
   {
      makeButton_.addActionListener( (e) ->
         {
            // Link closes the dialog even when the lengths differ; the caller learns of the
            // mismatch through isSuccessful returning false.
            success_ = selectedSlicers_[0].isSameLength(selectedSlicers_[1]);
            if(!success_)
            {
               JOptionPane.showMessageDialog(pframe_, "Selected dimensions must be the same length.");
            }
            setVisible(false);
         }
      );

      // Cancel leaves success_ as it was, which is false unless an earlier Link succeeded.
      cancelButton_.addActionListener( (e) -> setVisible(false) );
   }


   public boolean isSuccessful()
   {
      return success_;
   }

   /**
    * Returns the internal array itself, index 0 for the first array and 1 for the second; the pair
    * is a valid link only when isSuccessful is true.
    */
   public PanArraySlicer[] getSlicers()
   {
      return selectedSlicers_;
   }


   /**
    * Builds a titled radio group for one array, such as "Array 1: temp"; it returns null when that
    * array's slice panel is absent or none of its dimensions has a same-length counterpart in the
    * other array.
    */
   private JPanel makeSlicePanel(int vnum)
   {
      if(spanels_[vnum] == null) return null;
      NcArray ncarray = spanels_[vnum].getVariableArray();

      JPanel panel = new JPanel();
      StringBuilder title = new StringBuilder("Array ").append(vnum+1);
      if(ncarray != null) title.append(": ").append(ncarray.getShortName());
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

      panel.setBorder(new TitledBorder(title.toString()));

      ButtonGroup bgroup = new ButtonGroup();
      boolean selectedIsSet = false;

      int isize = spanels_[vnum].getItemCount();
      buttons_[vnum] = new SlicerButton[isize];

      for(int i=0; i<isize; i++)
      {
         PanArraySlicer slicer = spanels_[vnum].getSlicer(i);  // selections inside this loop are non-degenerate
         // Null slicers and dimensions with fewer than two steps get no button.
         if(slicer == null || slicer.getLength() < 2) continue;

         buttons_[vnum][i] = new SlicerButton(slicer, vnum);
         // A button without a counterpart in the other array is created but is neither shown nor
         // grouped.
         if(findMatchingSlicer(vnum, slicer) == null) continue;

         // Only the first shown button starts selected, and its setSelected call also records it
         // in selectedSlicers_.
         if(!selectedIsSet)
         {
            buttons_[vnum][i].setSelected(true);
            selectedIsSet = true;
         }
         else
         {
            buttons_[vnum][i].setSelected(false);
         }

         panel.add(QuickBox.createLeftBox(buttons_[vnum][i]));
         bgroup.add(buttons_[vnum][i]);
      }

      if(!selectedIsSet) return null; // no matching spanels[] selections found

      return panel;
   }

   /**
    * Scans the other array (1-vnum) and returns its first slicer that has at least two steps and
    * the same length as slicer; returns null when there is none or when slicer is null or has
    * fewer than two steps.
    */
   private PanArraySlicer findMatchingSlicer(int vnum, PanArraySlicer slicer)
   {
      if(slicer != null && slicer.getLength() >= 2) // is non-degenerate
      {
         int isize = spanels_[1-vnum].getItemCount();
         for(int i=0; i<isize; i++)
         {
            PanArraySlicer other = spanels_[1-vnum].getSlicer(i);
            if(other != null && other.getLength() > 1) // other is non-degenerate
            {
               if(slicer.isSameLength(other)) return other;
            }
         }
         return null; // no matching selection
      }
      return null;
   }


   /**
    * Radio button for one dimension of array vnum_, labeled with its long name and step count,
    * such as "time (12 steps) ".
    */
   class SlicerButton extends JRadioButton
   {
      private final PanArraySlicer slicer_;
      private final int vnum_;
      private final int length_;

      SlicerButton(PanArraySlicer slicer, int vnum)
      {
         slicer_ = slicer;
         vnum_ = vnum;
         length_ = slicer.getLength();

         StringBuilder sb = new StringBuilder();
         sb.append(slicer.getLongName()).append(" (").append(length_).append(" steps) ");

         setText(sb.toString());

         // Only user clicks reach this listener: a programmatic setSelected changes the model
         // without firing an ActionEvent, so selecting the partner button inside selectAndLink
         // does not call back into it.
         addActionListener((e) ->
         {
            if(isSelected()) selectAndLink();
         });
      }

      /**
       * Records this pick, then keeps the other group linkable: if array 0 switches to a 12-step
       * dimension while array 1 has a 5-step one selected, the first 12-step button of array 1 is
       * selected instead. If no button matches, the other pick stays as it was.
       */
      private final void selectAndLink()
      {
         selectedSlicers_[vnum_] = slicer_;
         PanArraySlicer other = selectedSlicers_[1-vnum_];
         if(slicer_.isSameLength(other)) return; // no change to other's selection

         // Assertion: other does not match slicer_.

         int isize = spanels_[1-vnum_].getItemCount();
         for(int i=0; i<isize; i++)
         {
            SlicerButton bb = buttons_[1-vnum_][i];
            if(bb == null) continue;
            other = bb.getSlicer(); // other will not be null or have length 0 or 1.
            if(other != null && other.isSameLength(slicer_))
            {
               bb.setSelected(true);
               return;  // select only first match
            }
         }
         // Assertion: no matching spanels[] selections found
      }


      PanArraySlicer getSlicer() { return slicer_; }

      /**
       * Keeps selectedSlicers_ in step with every selection, programmatic ones included;
       * deselecting leaves the entry in place for the group's newly selected button to overwrite.
       */
      @Override
      public void setSelected(boolean selected)
      {
         if(selected) selectedSlicers_[vnum_] = slicer_;
         super.setSelected(selected);
      }
   }
}
