/*
 * A spinner for picking a date and time whose values are kept on a TimeStep grid. A private
 * SpinnerDateModel subclass replaces off-grid values with timeStep.previousTime on every read and
 * write. Its up and down arrows move one calendar field and then snap forward or back onto the
 * grid. The editor's text field shows and parses text through the configured FastDateFormat. Both
 * constructors and customize rebuild the model and editor through setDateModel, so timeStep and
 * dateFormat must be assigned before that call.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;
import java.awt.Font;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.UIManager;
import javax.swing.text.DateFormatter;

import nl.ixvodex.util.FastDateFormat;
import nl.ixvodex.util.FastGregorianCalendar;
import nl.ixvodex.util.timeseries.SimpleEquidistantTimeStep;
import nl.ixvodex.util.timeseries.TimeStep;

/**
 * Component for showing and entering dates.
 *
 * Setting the time uses {@link SpinnerDateModel},
 * times are snapped to the configured {@link TimeStep}.
 */
public final class DateField extends JSpinner {

	/**
	 * Reads timeStep from the outer instance at each call, and reads the start and end bounds from
	 * the model itself.
	 */
	private final class CustomSpinnerModel extends SpinnerDateModel {
		public Object getNextValue() {
			FastGregorianCalendar gregorianCalendar = FastGregorianCalendar.getInstance(TimeZone.getDefault(), Locale.getDefault(), null);
			gregorianCalendar.setTimeInMillis(super.getDate().getTime());
			// getCalendarField is the field the model currently steps, which the date editor sets
			// from the caret position; with a ten-minute step, 10:20 plus one minute is 10:21,
			// which is off the grid, so it becomes timeStep.nextTime(10:21).
			gregorianCalendar.add(getCalendarField(), 1);
			long time = gregorianCalendar.getTimeInMillis();
			if (!timeStep.isValidTime(time)) time = timeStep.nextTime(time);
			Date next = new Date(time);
			// Returning null tells JSpinner there is no next value, so the up arrow does nothing
			// once a step would pass the end bound.
			return getEnd() != null && getEnd().compareTo(next) < 0 ? null : next;
		}
		public Object getPreviousValue() {
			FastGregorianCalendar gregorianCalendar = FastGregorianCalendar.getInstance(TimeZone.getDefault(), Locale.getDefault(), null);
			gregorianCalendar.setTimeInMillis(super.getDate().getTime());
			gregorianCalendar.add(getCalendarField(), -1);
			long time = gregorianCalendar.getTimeInMillis();
			// Off-grid results are moved with previousTime rather than nextTime, so stepping down
			// never snaps forward.
			if (!timeStep.isValidTime(time)) time = timeStep.previousTime(time);
			Date previous = new Date(time);
			// Null at the start bound stops the down arrow, the same way getNextValue handles the
			// end bound.
			return getStart() != null && getStart().compareTo(previous) > 0 ? null : previous;
		}
		/**
		 * Routed through getValue so callers such as getTime receive the snapped date rather than
		 * the raw stored one.
		 */
		public Date getDate() {
			return (Date) getValue();
		}
		/**
		 * Snaps on read as well as on write, because the SpinnerDateModel constructor stores the
		 * current time directly, which is usually off the grid.
		 */
		public Object getValue() {
			Date date = super.getDate();
			if (!timeStep.isValidTime(date.getTime())) {
				long time = timeStep.previousTime(date.getTime());
				date = new Date(time);
			}
			return date;
		}
		public void setValue(Object value) {
			// Rejects both null and any non-Date value with the same exception.
			if (value == null || !(value instanceof Date)) {
				throw new IllegalArgumentException("null value");
			}
			Date date = (Date)value;
			// For example, with a ten-minute step, 10:27 is stored as timeStep.previousTime(10:27)
			// rather than as given.
			if (!timeStep.isValidTime(date.getTime())) {
				long time = timeStep.previousTime(date.getTime());
				date = new Date(time);
			}
			super.setValue(date);
		}

	}

	private FastDateFormat dateFormat;
	/**
	 * Read by CustomSpinnerModel on every get, set and step; it must be non-null before
	 * setDateModel builds the model.
	 */
	private TimeStep timeStep;

	/**
	 * Replaced by each setDateModel call; getTime and setTime always go through the current one.
	 */
	private SpinnerDateModel dateModel;


	/**
	 * Creates DateField with yyyy-MM-dd HH:mm:ss format and 10 minutes time step.
	 */
	public DateField() {
		setDefaultFont();
		this.dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", TimeZone.getDefault(), Locale.getDefault(), null);
		this.timeStep = SimpleEquidistantTimeStep.TEN_MINUTES;
		setDateModel();
	}

	/**
	 * Creates DateField with date format and time step.
	 */
	public DateField(FastDateFormat dateFormat, TimeStep timeStep) {
		setDefaultFont();
		this.dateFormat = dateFormat;
		this.timeStep = timeStep;
		setDateModel();
	}

	/**
	 * Uses the look and feel's label font when one is defined; otherwise the spinner keeps its
	 * default font.
	 */
	private void setDefaultFont() {
		Font defaultControlFont = UIManager.getFont("Label.font");
		if (defaultControlFont != null) setFont(defaultControlFont);
	}

	private void setDateModel() {
		dateModel = new CustomSpinnerModel();
		setModel(dateModel);
		// The DateEditor pattern only seeds the editor; the factory installed next supplies a
		// DateFormatter over dateFormat itself, so display and parsing both use that format.
		JSpinner.DateEditor editor = new JSpinner.DateEditor(this, dateFormat.toPattern());
		editor.getTextField().setFormatterFactory(new JFormattedTextField.AbstractFormatterFactory() {
			public JFormattedTextField.AbstractFormatter getFormatter(JFormattedTextField tf) {
				return new DateFormatter(dateFormat);
			}
		});
		// The alignment is saved before setEditor and applied again after it, so the new editor
		// keeps the text field's alignment.
		int value = editor.getTextField().getHorizontalAlignment();
		this.setEditor(editor);
		editor.getTextField().setHorizontalAlignment(value);
	}

	/**
	 * Swaps format and step but keeps the shown time: the time is read through the old model and
	 * written to the new one, where it is snapped to the new step. Null arguments and irregular
	 * steps are refused.
	 */
	public void customize(FastDateFormat dateFormat, TimeStep timeStep) {
		if (dateFormat == null) throw new IllegalArgumentException("dateFormat == null");
		if (timeStep == null) throw new IllegalArgumentException("timeStep == null");
		if (!timeStep.isRegular()) throw new IllegalArgumentException("!timeStep.Regular()");
		// Must be read before setDateModel, which replaces dateModel.
		long time = getTime();
		this.dateFormat = dateFormat;
		this.timeStep = timeStep;
		setDateModel();
		setTime(time);
	}

	public long getTime() {
		return dateModel.getDate().getTime();
	}

	/**
	 * Off-grid times are moved by the model's setValue, so getTime can return a different time
	 * than the one passed in.
	 */
	public void setTime(long time) {
		dateModel.setValue(new Date(time));
	}

	/**
	 * Colours the editor's text field rather than the spinner itself.
	 */
	public void setForeground(Color color) {
		JFormattedTextField textField = getTextField(this);
		if (textField != null) textField.setForeground(color);
	}

	/**
	 * Throws IllegalStateException for any editor that is not a JSpinner.DefaultEditor.
	 */
	public static JFormattedTextField getTextField(final JSpinner spinner) {
		final JComponent editor = spinner.getEditor();
		if (editor instanceof DefaultEditor) {
			return ((DefaultEditor)editor).getTextField();
		} else {
			throw new IllegalStateException("Unexpected editor type: "+ spinner.getEditor().getClass() +" isn't a descendant of DefaultEditor");
		}
	}

}
