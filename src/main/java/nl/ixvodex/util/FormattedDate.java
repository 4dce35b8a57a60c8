/*
 * Date whose toString renders its time through the FastDateFormat supplied at construction.
 */
package nl.ixvodex.util;

import java.util.Date;

public final class FormattedDate extends Date {

	private final FastDateFormat dateFormat;

	public FormattedDate(final FastDateFormat dateFormat, final long time) {
		super(time);
		this.dateFormat = dateFormat;
	}

	@Override
	public String toString() {
		return dateFormat.format(getTime());
	}
}
