/*
 * Renders four JCheckBox instances to images once, at construction, one for each combination of
 * selected and enabled, and wraps them as icons. After that, setSelected and setEnabled only
 * change two flags, and getIcon uses them to pick one of the stored icons. One model can therefore
 * be reused for many cells without painting a real check box each time. Both sizes are scaled by
 * the display scaling percentage.
 */
package nl.ixvodex.util.swing;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.border.Border;

import nl.ixvodex.util.BufferedImageIcon;
import nl.ixvodex.util.ColorUtils;
import nl.ixvodex.util.ImageUtils;

/**
 * Provides pre-rendered check box icons for the four combinations of the selected and enabled state. The 'getIcon()'
 * method returns the icon for the current state.
 */
public class CheckBoxIconModel {

    private final Icon enabledSelected;
    private final Icon enabledDeselected;
    private final Icon disabledSelected;
    private final Icon disabledDeselected;
    /**
     * Both flags start false, so getIcon returns the disabled, deselected icon until a setter is
     * called.
     */
    private boolean selected = false;
    private boolean enabled = false;
    /**
     * The check box is 21 by 16 pixels at 100 percent. At 150 percent the integer math gives 21 *
     * 150 / 100 = 31 and 16 * 150 / 100 = 24; multiplying before dividing keeps the fraction from
     * being lost too early.
     */
    private final Dimension size = new Dimension(21 * SwingUtils.getDisplayScalingPercentage() / 100, 16 * SwingUtils.getDisplayScalingPercentage() / 100);

    public CheckBoxIconModel() {

        JCheckBox jCheckBox = new JCheckBox();
        jCheckBox.setSize(size);
        jCheckBox.setBackground(ColorUtils.TRANSPARENT_COLOR);
        jCheckBox.setEnabled(true);
        jCheckBox.setSelected(true);
        // The top inset is one scaled pixel: 1 at 100 or 150 percent, 2 at 200 percent, and 0
        // below 100 percent. The same border object is shared by all four check boxes.
        Border compoundBorder = BorderFactory.createEmptyBorder(1 * SwingUtils.getDisplayScalingPercentage() / 100, 0, 0, 0);
        jCheckBox.setBorder(compoundBorder);
        // A non-opaque component does not fill its background when painted, so the transparent
        // background colour is not drawn over the image.
        jCheckBox.setOpaque(false);

        BufferedImage checkBoxEnabledSelected = ImageUtils.createImage(jCheckBox);
        this.enabledSelected = new BufferedImageIcon(checkBoxEnabledSelected);


        // Each state gets a new JCheckBox, so no selection or enabled state carries over from the
        // previous render.
        jCheckBox = new JCheckBox();
        jCheckBox.setSize(size);
        jCheckBox.setBackground(ColorUtils.TRANSPARENT_COLOR);
        jCheckBox.setEnabled(true);
        jCheckBox.setSelected(false);
        jCheckBox.setBorder(compoundBorder);
        jCheckBox.setOpaque(false);
        BufferedImage checkBoxEnabledDeselected = ImageUtils.createImage(jCheckBox);
        this.enabledDeselected = new BufferedImageIcon(checkBoxEnabledDeselected);

        jCheckBox = new JCheckBox();
        jCheckBox.setSize(size);
        jCheckBox.setBackground(ColorUtils.TRANSPARENT_COLOR);
        jCheckBox.setEnabled(false);
        jCheckBox.setSelected(true);
        jCheckBox.setBorder(compoundBorder);
        jCheckBox.setOpaque(false);
        BufferedImage checkBoxDisabledSelected = ImageUtils.createImage(jCheckBox);
        this.disabledSelected = new BufferedImageIcon(checkBoxDisabledSelected);

        jCheckBox = new JCheckBox();
        jCheckBox.setSize(size);
        jCheckBox.setBackground(ColorUtils.TRANSPARENT_COLOR);
        jCheckBox.setEnabled(false);
        jCheckBox.setSelected(false);
        jCheckBox.setBorder(compoundBorder);
        jCheckBox.setOpaque(false);
        BufferedImage checkBoxDisabledDeselected = ImageUtils.createImage(jCheckBox);
        this.disabledDeselected = new BufferedImageIcon(checkBoxDisabledDeselected);
    }

    public Dimension getSize() {
        return size;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Returns one of the four fixed icon instances. Because the same objects are reused, an icon
     * handed out earlier stays valid after the flags change.
     */
    public Icon getIcon() {
        Icon icon;
        if (this.selected) {
            if (this.enabled) {
                icon = enabledSelected;
            } else {
                icon = disabledSelected;
            }
        } else {
            if (this.enabled) {
                icon = enabledDeselected;
            } else {
                icon = disabledDeselected;
            }
        }
        return icon;
    }
}
