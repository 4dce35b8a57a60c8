package nl.ixvodex.util.process;

/**
 * How the main window of a started Windows process is shown: the SW_* values of the Win32
 * ShowWindow function.
 */
public enum ShowWindow {
	HIDE(0),
	NORMAL(1),
	MINIMIZED(2),
	MAXIMIZED(3),
	NO_ACTIVATE(4),
	SHOW(5),
	MINIMIZE(6),
	MINIMIZED_NO_ACTIVATE(7),
	SHOW_NO_ACTIVATE(8),
	RESTORE(9),
	DEFAULT(10);

	private final int code;

	ShowWindow(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
