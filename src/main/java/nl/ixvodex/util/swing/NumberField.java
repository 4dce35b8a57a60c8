/*
 * Spinner over a SpinnerNumberModel that keeps the model in a field so the numeric getters read it
 * directly, and that uses the look and feel's label font when one is defined.
 */
package nl.ixvodex.util.swing;

import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;

public final class NumberField extends JSpinner {

    private final SpinnerNumberModel spinnerNumberModel;

    public NumberField() {
        super();
        setDefaultFont();
        spinnerNumberModel = new SpinnerNumberModel();
        super.setModel(spinnerNumberModel);

    }

    public NumberField(int value, int minimum, int maximum, int stepSize) {
        super();
        setDefaultFont();
        // Values are boxed as Integer here and as Double in the other overload, so getNumber
        // returns that type; the model throws IllegalArgumentException unless minimum <= value <=
        // maximum.
        spinnerNumberModel = new SpinnerNumberModel(value, minimum, maximum, stepSize);
        super.setModel(spinnerNumberModel);
    }

    public NumberField(double value, double minimum, double maximum, double stepSize) {
        super();
        setDefaultFont();
        spinnerNumberModel = new SpinnerNumberModel(value, minimum, maximum, stepSize);
        super.setModel(spinnerNumberModel);
    }

    public Number getNumber() {
        return spinnerNumberModel.getNumber();
    }

    public int getIntNumber() {
        // Truncates a double value, so 2.7 gives 2.
        return spinnerNumberModel.getNumber().intValue();
    }

    public long getLongNumber() {
        return spinnerNumberModel.getNumber().longValue();
    }

    public double getDoubleNumber() {
        return spinnerNumberModel.getNumber().doubleValue();
    }

    private void setDefaultFont()
    {
        Font font = UIManager.getFont("Label.font");
        if (font != null)
            this.setFont(font);
    }

    public JFormattedTextField getTextField() {
        JComponent editor = getEditor();
        if (editor instanceof DefaultEditor) {
            return ((DefaultEditor) editor).getTextField();
        }
        // Null when an editor other than a DefaultEditor has been set.
        return null;
    }

}
