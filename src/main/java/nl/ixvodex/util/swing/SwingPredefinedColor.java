/*
 * Defines a fixed table of named Swing colors: each enum constant holds a default Color, a current
 * Color and a list of UIManager key strings that it groups together. The defaults are built from
 * hex RGB literals, except four table-cell constants whose defaults are read from UIManager once,
 * while the enum class is initialised. Callers read the current color through getColor() or
 * getColor(true), the default through getColor(false) or getDefaultColor(), and the key list
 * through getColorKeys(). setColor replaces one constant's current color, clearColorScheme puts
 * every constant back to its default, and hasDefaultColor reports by value whether the two still
 * match. The code here only reads UIManager and never writes to it; the key lists are handed to
 * callers as arrays.
 */
package nl.ixvodex.util.swing;

import java.awt.Color;

import javax.swing.UIManager;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.PredefinedColor;

/**
 * Each constant pairs a default color with zero or more UIManager keys, and carries a current
 * color that starts equal to the default and can be replaced at run time. The constants are
 * singletons, so a color set on one is seen by every user of it in the JVM.
 */
public enum SwingPredefinedColor implements PredefinedColor {

    /**
     * new Color(int) reads the low 24 bits as RGB and makes the color fully opaque. For example,
     * 0xffdc23 gives red 255, green 220, blue 35 and alpha 255.
     */
    ALERT_YELLOW(new Color(0xffdc23), "nimbusAlertYellow"),
    /**
     * new Color(0xFFFFFF) sets red, green and blue to 255 at full alpha. Hex digit case does not
     * matter, so 0xFFFFFF here and 0xffffff in BORDER_HIGHLIGHT produce Colors that are equal
     * under Color.equals.
     */
    ALTERNATE_ROW(new Color(0xFFFFFF), "Table.alternateRowColor"),
    /**
     * A single key gives a one-element array, so getColorKeys() on BASE returns an array holding
     * only "nimbusBase".
     */
    BASE(new Color(0x33628c), "nimbusBase"),
    /**
     * getName() returns "BLUE_GRAY" while getColorKeys() returns "nimbusBlueGrey". The identifier
     * and the key strings are independent, so renaming one leaves the other unchanged.
     */
    BLUE_GRAY(new Color(0xa9b0be), "nimbusBlueGrey"),
    /**
     * Keys need not be unique. The same key can appear twice in one list (DROP_LINE and
     * GENERAL_FOREGROUND do this), and one key can belong to several constants. For example,
     * "Table.foreground" is listed under both GENERAL_FOREGROUND and TABLE_CELL_FOREGROUND.
     * getColorKeys() returns each list exactly as it is written here.
     */
    BORDER(new Color(0xc0c0c0), "windowBorder", "nimbusBorder", "labelBorder", "panelBorder", "TabbedPane.darkShadow", "TabbedPane.highlight", "ToolBar.shadow"),
    /**
     * The varargs array is stored as passed, so getColorKeys() returns these three keys in exactly
     * this order.
     */
    BORDER_ACTIVE(new Color(0xb4b4b4), "InternalFrame.activeBorderColor", "activeCaptionBorder", "InternalFrame.borderColor"),
    /**
     * One key, one default. Calling setColor here changes only this constant's current color; no
     * other constant that uses the same default is touched.
     */
    BORDER_BUTTON(new Color(0x083f6b), "buttonBorderColor"),
    BORDER_DRAGGING(new Color(0x646464), "dragBorderColor"),
    /**
     * Several constants start with the same white default, for example BORDER_HIGHLIGHT, WINDOW
     * and TEXT_BACKGROUND. Each constant still keeps its own current color, so setColor on one
     * leaves the others as they are.
     */
    BORDER_HIGHLIGHT(new Color(0xffffff), "InternalFrame.borderHighlight", "highlightBorderColor"),
    /**
     * These two keys are separate, case-sensitive strings. "inactiveCaptionBorder" and
     * "InternalFrame.inactiveBorderColor" count as two entries even though both belong to this one
     * constant.
     */
    BORDER_INACTIVE(new Color(0xf4f7fc), "inactiveCaptionBorder", "InternalFrame.inactiveBorderColor"),
    /**
     * The toolbar and non-toolbar variants are listed as separate strings, and no key is built
     * from another one. A variant appears in getColorKeys() only if it is written out here.
     */
    BUTTON_PRESSED(new Color(0xc0dcf3), "ToggleButton.selectedBackground", "Button.selectedBackground", "ToggleButton.toolbar.selectedBackground", "Button.toolbar.selectedBackground"),
    /**
     * This list has the same four-key pattern as BUTTON_PRESSED, but it carries its own default.
     * Changing one of the two constants does not affect the other.
     */
    BUTTON_ROLLOVER(new Color(0xd8e6f2), "ToggleButton.hoverBackground", "Button.hoverBackground", "ToggleButton.toolbar.hoverBackground", "Button.toolbar.hoverBackground"),
    /**
     * With no keys, the constructor takes its empty-array branch, so getColorKeys() returns the
     * result of Clasz.strings.emptyArray() rather than the varargs array.
     */
    CELL_CHECKBOX_BACKGROUND(new Color(0xFFFFFF)),
    /**
     * The default is the same white as ALTERNATE_ROW, but each constant holds its own separate
     * Color instance.
     */
    COLOR_CHOOSER(new Color(0xFFFFFF), "ColorChooser.swatchesDefaultRecentColor"),
    /**
     * The default 0xf0f0f0 is also used by GENERAL_BACKGROUND, GENERAL_BACKGROUND_DISABLED and
     * TRACK. Each of them is a separate new Color, and Color.equals treats them all as equal.
     */
    CONTROL(new Color(0xf0f0f0), "control"),
    /**
     * Has no keys. It is reachable only through this constant's own getters, not through any
     * UIManager key list.
     */
    DEFAULT_LINE(new Color(0x000000)),
    /**
     * UIManager keys are compared with String.equals, so "desktop" here and "Desktop.background"
     * on the next constant are different keys with different defaults.
     */
    DESKTOP(new Color(0x3d6079), "desktop"),
    DESKTOP_BACKGROUND(new Color(0xababab), "Desktop.background"),
    /**
     * Holds six entries but only three distinct keys. Any loop over getColorKeys() reaches each of
     * the three keys twice.
     */
    DROP_LINE(new Color(0x73a4d1), "Table.dropLineColor", "Tree.dropLineColor", "List.dropLineColor", "List.dropLineColor", "Table.dropLineColor", "Tree.dropLineColor"),
    /**
     * Every key listed here also belongs to one of the WINDOW_* or TOOL_SCROLL_BAR_UI_BACK_*
     * constants below, and those constants have different colors. Changing or removing this entry
     * therefore changes which constants claim those keys.
     */
    DUMMY(new Color(0x000000), "Color.RAB_BACKGROUND_ACTIVE_END", "Color.RAB_BACKGROUND_ACTIVE_START", "Color.RAB_BACKGROUND_INACTIVE", "Color.RAB_FOREGROUND", "Color.RAB_FOREGROUND_UNAVAILABLE", "Color.RAB_MOUSE_IN_BORDER", "Color.RAB_MOUSE_OUT_BORDER", "Color.TOOL_SCROLL_BAR_UI_BCK_END", "Color.TOOL_SCROLL_BAR_UI_BCK_START", "Color.TWTB_BACKGROUND_ACTIVE_END", "Color.TWTB_BACKGROUND_ACTIVE_START", "Color.TWTB_BACKGROUND_INACTIVE_END", "Color.TWTB_BACKGROUND_INACTIVE_START", "Color.TWTB_ID_BACKGROUND_ACTIVE", "Color.TWTB_ID_BACKGROUND_ANIMATING", "Color.TWTB_ID_BACKGROUND_FLASHING_0", "Color.TWTB_ID_BACKGROUND_FLASHING_1", "Color.TWTB_ID_BACKGROUND_INACTIVE", "Color.TWTB_ID_FOREGROUND_ACTIVE", "Color.TWTB_ID_FOREGROUND_INACTIVE", "Color.TWTB_TAB_FOREGROUND_SELECTED", "Color.TWTB_TAB_FOREGROUND_UNSELECTED"),
    /**
     * Has no keys. Its default 0xff0000 equals GENERAL_FOREGROUND_DOCKING's default, yet the two
     * constants are set and reset independently.
     */
    ERROR_MESSAGE_FOREGROUND(new Color(0xff0000)),
    /**
     * This constant and ETCHED_BORDER_SHADOW each map one EtchedBorder key. The two selection
     * variants below have no keys at all.
     */
    ETCHED_BORDER_HIGHLIGHT(new Color(0xFFFFFF), "EtchedBorder.highlight"),
    ETCHED_BORDER_SHADOW(new Color(0x868686), "EtchedBorder.shadow"),
    /**
     * Unlike ETCHED_BORDER_HIGHLIGHT, this constant has no keys and a black default instead of
     * white.
     */
    ETCHED_SELECTION_BORDER_HIGHLIGHT(new Color(0x000000)),
    ETCHED_SELECTION_BORDER_SHADOW(new Color(0x868686)),
    /**
     * The default 0x404040 is also used by GENERAL_DRAGGING and TRACK_HIGHLIGHT_FOREGROUND.
     * Color.equals treats the three defaults as equal.
     */
    FLOATING_FOREGROUND(new Color(0x404040), "ToolBar.floatingForeground"),
    /**
     * Keys such as ComboBox:"ComboBox.listRenderer".background contain literal double quotes as
     * part of the key. The escaped quotes must be kept when these strings are edited.
     */
    GENERAL_BACKGROUND(new Color(0xf0f0f0), "Label.background", "ScrollPane.background", "ArrowButton.background", "Button.background", "CheckBox.background", "CheckBox.interiorBackground", "CheckBoxMenuItem.background", "ColorChooser.background", "ComboBox.buttonBackground", "ComboBox:\"ComboBox.listRenderer\".background", "DesktopIcon.background", "DesktopPane.background", "EditorPane.background", "FileChooser.background", "InternalFrame.background", "InternalFrame.minimizeIconBackground", "InternalFrameTitlePane.background", "Menu.background", "MenuItem.background", "OptionPane.background", "Panel.background", "PopupMenu.background", "PopupMenuSeparator.background", "ProgressBar.background", "RadioButton.background", "RadioButton.interiorBackground", "RadioButtonMenuItem.background", "RootPane.background", "ScrollBar.background", "ScrollBarThumb.background", "ScrollBarTrack.background", "Separator.background", "Slider.background", "SliderThumb.background", "SliderTrack.background", "SplitPane.background", "TabbedPane.background", "TabbedPane.tabAreaBackground", "Table.focusCellBackground", "Table:\"Table.cellRenderer\".background", "TableHeader.background", "TableHeader.focusCellBackground", "ToggleButton.background", "ToolBar.background", "ToolBar.dockingBackground", "ToolBar.floatingBackground", "Viewport.background", "\"Table.editor\".background", "\"Tree.cellEditor\".background", "background", "nimbusLightBackground", "TabbedPane.shadow", "controlShadow", "controlDkShadow", "controlLtHighlight", "controlLHighlight", "controlHighlight", "Button.light", "Button.shadow", "Button.highlight", "Button.darkShadow", "ToggleButton.light", "ToggleButton.highlight", "ToggleButton.shadow", "ToggleButton.darkShadow"),
    /**
     * Combines an InternalFrame key with the system-style key "activeCaption" under one color.
     */
    GENERAL_BACKGROUND_ACTIVE(new Color(0x99b4d1), "InternalFrame.activeTitleBackground", "activeCaption"),
    /**
     * Its default equals GENERAL_BACKGROUND's 0xf0f0f0, but it is a separate constant. A color
     * scheme can therefore change disabled backgrounds without touching normal ones.
     */
    GENERAL_BACKGROUND_DISABLED(new Color(0xf0f0f0), "EditorPane.disabledBackground", "ComboBox.disabledBackground", "PasswordField.disabledBackground", "FormattedTextField.disabledBackground", "TextField.disabledBackground", "TextArea.disabledBackground", "TextPane.disabledBackground"),
    /**
     * Besides the text-component inactive keys, this list also holds "inactiveCaption" and an
     * InternalFrame title key.
     */
    GENERAL_BACKGROUND_INACTIVE(new Color(0xFFFFFF), "inactiveCaption", "TextArea.inactiveBackground", "EditorPane.inactiveBackground", "TextPane.inactiveBackground", "PasswordField.inactiveBackground", "FormattedTextField.inactiveBackground", "TextField.inactiveBackground", "InternalFrame.inactiveTitleBackground"),
    /**
     * Bracketed state names such as "[Selected]" and the escaped quotes are part of each key
     * string. Each of these keys therefore counts as one opaque entry and is not broken into
     * parts.
     */
    GENERAL_BACKGROUND_SELECTED(new Color(0xFFFFFF), "ComboBox:\"ComboBox.renderer\"[Selected].background", "ComboBox:\"ComboBox.listRenderer\"[Selected].background", "Table[Enabled+Selected].textBackground", "List[Selected].textBackground", "nimbusSelection", "nimbusSelectionBackground", "Table[Disabled+Selected].textBackground", "List[Disabled+Selected].textBackground", "List:\"List.cellRenderer\"[Disabled].background", "TabbedPane.selected", "TabbedPane.contentAreaColor"),
    /**
     * This list mixes "disabled" and "disabledText" spellings with the "...DisabledColor" keys at
     * the end. TEXT_DISABLED holds the "disabledText" keys separately, with another default.
     */
    GENERAL_DISABLED(new Color(0xd6d9df), "CheckBox.disabledText", "RadioButton.disabledText", "TextPane.disabled", "TextArea.disabled", "FormattedTextField.disabled", "TextField.disabled", "MenuBar.disabled", "SplitPane.disabled", "Spinner.disabled", "EditorPane.disabled", "DesktopPane.disabled", "ScrollBarThumb.disabled", "PopupMenu.disabled", "ColorChooser.disabled", "OptionPane.disabled", "Menu.disabled", "ScrollBar.disabled", "DesktopIcon.disabled", "RadioButtonMenuItem.disabled", "SliderTrack.disabled", "TableHeader.disabled", "TabbedPane.disabled", "RootPane.disabled", "ArrowButton.disabled", "PasswordField.disabled", "ComboBox.disabled", "Table.disabled", "ToolBar.disabled", "Separator.disabled", "RadioButton.disabled", "CheckBoxMenuItem.disabled", "Slider.disabled", "Viewport.disabled", "List.disabled", "ToolTip.disabled", "InternalFrameTitlePane.disabled", "ScrollBarTrack.disabled", "InternalFrame.disabled", "Label.disabled", "MenuItem.disabled", "PopupMenuSeparator.disabled", "ScrollPane.disabled", "FileChooser.disabled", "ToggleButton.disabled", "SliderThumb.disabled", "Panel.disabled", "ProgressBar.disabled", "Button.disabled", "Tree.disabled", "CheckBox.disabled", "ArrowButton.arrowDisabledColor", "Slider.thumbDisabledColor"),
    GENERAL_DRAGGING(new Color(0x404040), "SplitPaneDivider.draggingColor"),
    /**
     * The list holds focus keys for buttons and tabs, plus the entries "menuselectedItemF" and
     * "menuselectedItemB", which are kept exactly as written.
     */
    GENERAL_FOCUS(new Color(0x000000), "ToggleButton.focus", "RadioButton.focus", "CheckBox.focus", "Button.focus", "menuselectedItemF", "menuselectedItemB", "TabbedPane.focus", "nimbusFocus", "Slider.focus"),
    /**
     * The list holds plain, caret and accelerator foreground keys. Several of them appear more
     * than once, so the array is longer than the number of distinct keys.
     */
    GENERAL_FOREGROUND(new Color(0x000000), "Slider.foreground", "SliderTrack.foreground", "ScrollBarTrack.foreground", "ScrollBar.foreground", "ScrollBarThumb.foreground", "SliderThumb.foreground", "Spinner.foreground", "ScrollBar.foreground", "Slider.foreground", "Spinner.foreground", "InternalFrameTitlePane.foreground", "InternalFrame.activeTitleForeground", "InternalFrame.foreground", "OptionPane.foreground", "DesktopIcon.foreground", "Viewport.foreground", "ColorChooser.foreground", "SplitPane.foreground", "ToolBar.foreground", "TextArea.foreground", "FileChooser.foreground", "Tree.foreground", "TextPane.foreground", "TableHeader.foreground", "ScrollPane.foreground", "MenuBar.foreground", "TabbedPane.foreground", "RadioButton.foreground", "Button.foreground", "PopupMenu.foreground", "Table.foreground", "List.foreground", "DesktopPane.foreground", "EditorPane.foreground", "Label.foreground", "ArrowButton.foreground", "ToolTip.foreground", "Panel.foreground", "CheckBox.foreground", "ComboBox.foreground", "FormattedTextField.foreground", "RootPane.foreground", "PasswordField.foreground", "TextField.foreground", "ToggleButton.foreground", "ComboBox.foreground", "PasswordField.caretForeground", "ToggleButton.foreground", "FormattedTextField.foreground", "Table.foreground", "ScrollPane.foreground", "TableHeader.foreground", "ToolBar.foreground", "MenuItem.foreground", "EditorPane.caretForeground", "TextField.caretForeground", "RadioButtonMenuItem.acceleratorForeground", "CheckBoxMenuItem.acceleratorForeground", "RadioButtonMenuItem.foreground", "Menu.foreground", "TextArea.foreground", "OptionPane.messageForeground", "Table.focusCellForeground", "Menu.acceleratorForeground", "ColorChooser.foreground", "FormattedTextField.caretForeground", "TextPane.caretForeground", "CheckBoxMenuItem.foreground", "List.foreground", "Label.foreground", "RadioButton.foreground", "TextPane.foreground", "EditorPane.foreground", "OptionPane.foreground", "Tree.foreground", "TabbedPane.foreground", "Viewport.foreground", "TextField.foreground", "PopupMenu.foreground", "ToolTip.foreground", "MenuBar.foreground", "TextArea.caretForeground", "PasswordField.foreground", "MenuItem.acceleratorForeground", "Button.foreground", "CheckBoxMenuItem.foreground", "Menu.foreground", "RadioButtonMenuItem.foreground", "MenuItem.foreground", "CheckBoxMenuItem.acceleratorSelectionForeground", "Menu.acceleratorSelectionForeground", "MenuItem.acceleratorSelectionForeground", "RadioButtonMenuItem.acceleratorSelectionForeground", "PopupMenuSeparator.foreground", "ProgressBar.foreground"),
    /**
     * "Label.disabledForeground" is also the first key of TEXT_DISABLED, whose default is 0x8e8f91
     * rather than 0x6d6d6d. Two constants therefore claim that key.
     */
    GENERAL_FOREGROUND_DISABLED(new Color(0x6d6d6d), "MenuItem.disabledForeground", "RadioButtonMenuItem.disabledForeground", "ComboBox.disabledForeground", "Label.disabledForeground"),
    GENERAL_FOREGROUND_DOCKING(new Color(0xff0000), "ToolBar.dockingForeground"),
    /**
     * Besides the inactive text keys, this list also carries "Button.disabledForeground". Its
     * default equals GENERAL_FOREGROUND_DISABLED's 0x6d6d6d.
     */
    GENERAL_FOREGROUND_INACTIVE(new Color(0x6d6d6d), "TextArea.inactiveForeground", "EditorPane.inactiveForeground", "TextPane.inactiveForeground", "PasswordField.inactiveForeground", "Button.disabledForeground", "FormattedTextField.inactiveForeground", "TextField.inactiveForeground", "InternalFrame.inactiveTitleForeground"),
    /**
     * The highlight keys span many component families. "textHighlightText" is listed here, not
     * under TEXT_HIGHLIGHT, whose only key is "textHighlight".
     */
    GENERAL_HIGHLIGHT(new Color(0xFFFFFF), "ScrollBar.highlight", "Table.highlight", "TextField.highlight", "ToolBar.highlight", "SplitPane.highlight", "Slider.highlight", "ProgressBar.highlight", "ComboBox.buttonHighlight", "MenuBar.highlight", "CheckBox.highlight", "Separator.highlight", "RadioButton.highlight", "textHighlightText", "InternalFrame.resizeIconHighlight"),
    GENERAL_LIGHT(new Color(0xe3e3e3), "RadioButton.light", "ToolBar.light", "TabbedPane.light", "InternalFrame.borderLight", "TextField.light", "Table.light", "CheckBox.light", "Table.sortIconLight"),
    /**
     * This constant and GENERAL_SHADOW_DARK split the shadow keys into plain "shadow" and
     * "darkShadow" groups. Each group has its own default.
     */
    GENERAL_SHADOW(new Color(0xa0a0a0), "ScrollBar.shadow", "MenuBar.shadow", "ComboBox.buttonShadow", "InternalFrame.resizeIconShadow", "RadioButton.shadow", "ProgressBar.shadow", "SplitPane.shadow", "TextField.shadow", "CheckBox.shadow", "InternalFrame.borderShadow", "Separator.shadow", "Slider.shadow", "Table.shadow"),
    GENERAL_SHADOW_DARK(new Color(0x696969), "ScrollBar.darkShadow", "Table.darkShadow", "ToolBar.darkShadow", "RadioButton.darkShadow", "ComboBox.buttonDarkShadow", "CheckBox.darkShadow", "TextField.darkShadow", "InternalFrame.borderDarkShadow", "SplitPane.darkShadow"),
    /**
     * A white default for the disabled-shadow keys of labels and buttons.
     */
    GENERAL_SHADOW_DISABLED(new Color(0xFFFFFF), "Label.disabledShadow", "Button.disabledShadow"),
    /**
     * One of several single-key constants for "nimbus" keys, such as nimbusRed, nimbusOrange and
     * nimbusInfoBlue. Each holds its own hex default.
     */
    GREEN(new Color(0xb0b332), "nimbusGreen"),
    GRID_LINES(new Color(0xc0c0c0), "Table.gridColor"),
    /**
     * A single key, "Tree.hash", with a mid-gray 0x808080 default that is also used by several
     * other constants.
     */
    HASH(new Color(0x808080), "Tree.hash"),
    /**
     * 0x030303 is not pure black. setColor(Color.BLACK) here makes hasDefaultColor() return false,
     * because each RGB channel differs by 3 (3 against 0).
     */
    ICON_LINE(new Color(0x030303), "ArrowButton.arrowColor", "Slider.lineColor"),
    INFO(new Color(0xf2f2bd), "info"),
    INFO_BLUE(new Color(0x2f5cb4), "nimbusInfoBlue"),
    /**
     * This constant and LABEL_FOREGROUND and PANEL_BACKGROUND have no keys. getColorKeys() returns
     * the Clasz.strings.emptyArray() result for each of them.
     */
    LABEL_BACKGROUND(new Color(0xFFFFFF)),
    LABEL_FOREGROUND(new Color(0x000000)),
    MENU(new Color(0xe3e3e3), "menu"),
    ORANGE(new Color(0xbf6204), "nimbusOrange"),
    PANEL_BACKGROUND(new Color(0xFFFFFF)),
    RED(new Color(0xa92e22), "nimbusRed"),
    SCROLLBAR(new Color(0xcdd0d5), "scrollbar"),
    /**
     * 0x3399FF sets red 51, green 153 and blue 255 at full alpha. This is the default for every
     * selectionBackground key listed here, but not for "Table.selectionBackground", which belongs
     * to TABLE_CELL_SELECTED_BACKGROUND.
     */
    SELECTION_BACKGROUND(new Color(0x3399FF), "PasswordField.selectionBackground", "Tree.selectionBackground", "TextArea.selectionBackground", "TextField.selectionBackground", "Menu.selectionBackground", "CheckBoxMenuItem.selectionBackground", "MenuItem.selectionBackground", "EditorPane.selectionBackground", "TextPane.selectionBackground", "RadioButtonMenuItem.selectionBackground", "ComboBox.selectionBackground", "List.selectionBackground", "FormattedTextField.selectionBackground", "ProgressBar.selectionBackground"),
    /**
     * Pairs a Tree-specific key with the general "selectionBorderColor" key under one black
     * default.
     */
    SELECTION_BORDER(new Color(0x000000), "Tree.selectionBorderColor", "selectionBorderColor"),
    SELECTION_BORDER_BACKGROUND(new Color(0x808080)),
    /**
     * "Tree.selectionForeground" appears twice in this list. "Table.selectionForeground" is not
     * listed here; it belongs to TABLE_CELL_SELECTED_FOREGROUND.
     */
    SELECTION_FOREGROUND(new Color(0xFFFFFF), "Tree.selectionForeground", "CheckBoxMenuItem.selectionForeground", "TextPane.selectionForeground", "ComboBox.selectionForeground", "EditorPane.selectionForeground", "MenuItem.selectionForeground", "TextArea.selectionForeground", "RadioButtonMenuItem.selectionForeground", "Menu.selectionForeground", "Tree.selectionForeground", "PasswordField.selectionForeground", "FormattedTextField.selectionForeground", "List.selectionForeground", "TextField.selectionForeground", "ProgressBar.selectionForeground"),
    /**
     * Maps a separator key and a tabbed-pane separator key to the same default as GRID_LINES and
     * BORDER.
     */
    SEPARATOR_FOREGROUND(new Color(0xc0c0c0), "Separator.foreground", "TabbedPane.tabSeparatorColor"),
    SLIDER_THUMB(new Color(0x3672d0), "Slider.thumbColor"),
    /**
     * Its default equals GENERAL_SHADOW's 0xa0a0a0, but it is set and reset on its own.
     */
    SORT_ICON(new Color(0xa0a0a0), "Table.sortIconColor"),
    /**
     * UIManager.getColor is evaluated once, while the enum class is initialised. These defaults
     * therefore come from the look and feel installed at that moment, and later look-and-feel
     * changes do not update them. UIManager.getColor returns null when the key has no Color value.
     */
    TABLE_CELL_BACKGROUND(UIManager.getColor("Table.background"), "Table.background"),
    /**
     * The default and the only key use the same string. If the look and feel held no Color for
     * "Table.foreground" during class initialisation, both getDefaultColor() and getColor() start
     * as null.
     */
    TABLE_CELL_FOREGROUND(UIManager.getColor("Table.foreground"), "Table.foreground"),
    /**
     * These three table-cell constants have no keys and fixed hex defaults. Unlike the
     * neighbouring constants, they do not depend on the look and feel.
     */
    TABLE_CELL_DISABLED_BACKGROUND(new Color(0x808080)),
    TABLE_CELL_EDITABLE_BACKGROUND(new Color(0xFFFFFF)),
    TABLE_CELL_NOT_EDITABLE_BACKGROUND(new Color(0xE6E6E6)),
    /**
     * The default is read from UIManager once, when the class initialises, just like
     * TABLE_CELL_BACKGROUND. A later setColor overrides only the current color.
     */
    TABLE_CELL_SELECTED_BACKGROUND(UIManager.getColor("Table.selectionBackground"), "Table.selectionBackground"),
    /**
     * The key matches the string that supplied the default, so the default and the key list both
     * refer to "Table.selectionForeground".
     */
    TABLE_CELL_SELECTED_FOREGROUND(UIManager.getColor("Table.selectionForeground"), "Table.selectionForeground"),
    /**
     * Groups the system-style text color keys, such as "text", "controlText" and "windowText",
     * under one black default.
     */
    TEXT(new Color(0x000000), "text", "controlText", "infoText", "menuText", "textText", "activeCaptionText", "windowText"),
    /**
     * "Tree.textBackground" appears twice in this list. The list also holds "Tree:TreeCell[...]"
     * state keys as whole strings.
     */
    TEXT_BACKGROUND(new Color(0xFFFFFF), "FormattedTextField.background", "Tree.background", "List.background", "Tree:TreeCell[Enabled+Focused].background", "Tree:TreeCell[Enabled].background", "textBackground", "Tree.textBackground", "Tree.textBackground", "TextField.background", "TextPane.background", "EditorPane.background", "TextArea.background", "PasswordField.background", "ComboBox.background", "FileChooser.listViewBackground", "Spinner.background"),
    /**
     * Color.BLACK has the same RGB and alpha as new Color(0x000000), so hasDefaultColor() compares
     * it the same way as the other black defaults.
     */
    TEXT_BORDER(Color.BLACK),
    /**
     * The list repeats "Button.disabledText" and "ToggleButton.disabledText". Its first key,
     * "Label.disabledForeground", is also claimed by GENERAL_FOREGROUND_DISABLED.
     */
    TEXT_DISABLED(new Color(0x8e8f91), "Label.disabledForeground", "Button.disabledText", "ToggleButton.disabledText", "textInactiveText", "TextField.disabledText", "TextPane.disabledText", "TextArea.disabledText", "FormattedTextField.disabledText", "InternalFrameTitlePane.disabledText", "inactiveCaptionText", "ScrollBarTrack.disabledText", "SliderTrack.disabledText", "Slider.disabledText", "DesktopPane.disabledText", "InternalFrame.disabledText", "SplitPane.disabledText", "OptionPane.disabledText", "ToolBar.disabledText", "Table.disabledText", "Tree.disabledText", "ColorChooser.disabledText", "ScrollBarThumb.disabledText", "TabbedPane.disabledText", "ComboBox.disabledText", "PopupMenuSeparator.disabledText", "DesktopIcon.disabledText", "PopupMenu.disabledText", "ArrowButton.disabledText", "Separator.disabledText", "Spinner.disabledText", "ScrollPane.disabledText", "ScrollBar.disabledText", "Panel.disabledText", "RootPane.disabledText", "SliderThumb.disabledText", "MenuBar.disabledText", "TableHeader.disabledText", "Viewport.disabledText", "FileChooser.disabledText", "ToolTip.disabledText", "CheckBoxMenuItem.disabledText", "RadioButton.disabledText", "CheckBox.disabledText", "RadioButtonMenuItem.disabledText", "nimbusDisabledText", "Menu.disabledText", "ToggleButton.disabledText", "MenuItem.disabledText", "Button.disabledText", "EditorPane.disabledText", "List.disabledText", "ProgressBar.disabledText", "Label.disabledText", "PasswordField.disabledText"),
    /**
     * "Tree.textForeground" appears twice. The default 0x232324 is close to black but is not equal
     * to Color.BLACK under Color.equals.
     */
    TEXT_FOREGROUND(new Color(0x232324), "InternalFrame:InternalFrameTitlePane[Enabled].textForeground", "MenuBar:Menu[Enabled].textForeground", "MenuItem[Enabled].textForeground", "Table.textForeground", "Menu[Enabled].textForeground", "CheckBoxMenuItem[Enabled].textForeground", "RadioButtonMenuItem[Enabled].textForeground", "Tree.textForeground", "textForeground", "Tree.textForeground", "ToolBarSeparator.textForeground"),
    /**
     * The default equals TEXT_DISABLED's 0x8e8f91. Text foreground keys with a "[Disabled]" state
     * are held here, not under TEXT_DISABLED.
     */
    TEXT_FOREGROUND_DISABLED(new Color(0x8e8f91), "ToggleButton[Disabled+Selected].textForeground", "ToolBar:ToggleButton[Disabled+Selected].textForeground", "List:\"List.cellRenderer\"[Disabled].textForeground", "ComboBox:\"ComboBox.listRenderer\"[Disabled].textForeground", "List[Disabled].textForeground", "Menu[Disabled].textForeground", "Tree:\"Tree.cellRenderer\"[Disabled].textForeground", "ComboBox:\"ComboBox.textField\"[Disabled].textForeground", "ToggleButton[Disabled].textForeground", "MenuItem:MenuItemAccelerator[Disabled].textForeground", "RadioButtonMenuItem[Disabled].textForeground", "Label[Disabled].textForeground", "TextArea[Disabled].textForeground", "TextPane[Disabled].textForeground", "TextArea[Disabled+NotInScrollPane].textForeground", "RadioButton[Disabled].textForeground", "CheckBox[Disabled].textForeground", "TabbedPane:TabbedPaneTab[Disabled].textForeground", "TextField[Disabled].textForeground", "ComboBox:\"ComboBox.renderer\"[Disabled].textForeground", "Button[Disabled].textForeground", "CheckBoxMenuItem[Disabled].textForeground", "Spinner:Panel:\"Spinner.formattedTextField\"[Disabled].textForeground", "MenuItem[Disabled].textForeground", "MenuBar:Menu[Disabled].textForeground", "FormattedTextField[Disabled].textForeground", "\"Tree.cellEditor\"[Disabled].textForeground", "EditorPane[Disabled].textForeground", "ProgressBar[Disabled].textForeground", "PasswordField[Disabled].textForeground", "\"Table.editor\"[Disabled].textForeground"),
    /**
     * This constant and TEXT_HYPERLINK below each hold one text color. TEXT_HYPERLINK has no keys.
     */
    TEXT_HIGHLIGHT(new Color(0x39698a), "textHighlight"),
    TEXT_HYPERLINK(new Color(0x0000ee)),
    /**
     * All keys here are selected or mouse-over text foregrounds, plus "nimbusSelectedText". Each
     * bracketed or quoted string is a single key.
     */
    TEXT_SELECTED(new Color(0xFFFFFF), "MenuBar:Menu[Selected].textForeground", "ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground", "TextField[Selected].textForeground", "EditorPane[Selected].textForeground", "TabbedPane:TabbedPaneTab[Focused+selected+Selected].textForeground", "Spinner:Panel:\"Spinner.formattedTextField\"[Focused+Selected].textForeground", "List[Selected].textForeground", "Menu[Enabled+Selected].textForeground", "Tree:TreeCell[Enabled+Selected].textForeground", "ComboBox:\"ComboBox.textField\"[Selected].textForeground", "\"Table.editor\"[Selected].textForeground", "ComboBox:\"ComboBox.renderer\"[Selected].textForeground", "TabbedPane:TabbedPaneTab[selected+Selected].textForeground", "RadioButtonMenuItem[MouseOver+Selected].textForeground", "PasswordField[Selected].textForeground", "CheckBoxMenuItem[MouseOver+Selected].textForeground", "Table[Enabled+Selected].textForeground", "TextPane[Selected].textForeground", "TextArea[Selected].textForeground", "Spinner:Panel:\"Spinner.formattedTextField\"[Selected].textForeground", "FormattedTextField[Selected].textForeground", "Tree:TreeCell[Focused+Selected].textForeground", "\"Tree.cellEditor\"[Selected].textForeground", "CheckBoxMenuItem:MenuItemAccelerator[MouseOver].textForeground", "MenuItem:MenuItemAccelerator[MouseOver].textForeground", "RadioButtonMenuItem[MouseOver].textForeground", "RadioButtonMenuItem:MenuItemAccelerator[MouseOver].textForeground", "MenuItem[MouseOver].textForeground", "Menu:MenuItemAccelerator[MouseOver].textForeground", "CheckBoxMenuItem[MouseOver].textForeground", "Button[Default+selected].textForeground", "nimbusSelectedText"),
    /**
     * Four scroll-bar thumb keys, including the highlight and shadow variants, share one default.
     */
    THUMB(new Color(0xcbcbcb), "ScrollBar.thumb", "ScrollBar.thumbHighlight", "ScrollBar.thumbDarkShadow", "ScrollBar.thumbShadow"),
    TICK(new Color(0x232830), "Slider.tickColor"),
    TITLE(new Color(0x3b3b3b), "TitledBorder.titleColor"),
    TITLE_BORDER_DISABLED(new Color(0x808080)),
    /**
     * The key is also listed under DUMMY. Its default 0xfff4cc equals
     * WINDOW_BUTTON_BACKGROUND_ACTIVE_END's default.
     */
    TOOL_SCROLL_BAR_UI_BACK_END(new Color(0xfff4cc), "Color.TOOL_SCROLL_BAR_UI_BCK_END"),
    /**
     * The key is also listed under DUMMY. Its default 0xffd497 equals
     * WINDOW_BUTTON_BACKGROUND_ACTIVE_START's default.
     */
    TOOL_SCROLL_BAR_UI_BACK_START(new Color(0xffd497), "Color.TOOL_SCROLL_BAR_UI_BCK_START"),
    /**
     * A single tooltip background key, separate from INFO's "info" key.
     */
    TOOL_TIP_BACKGROUND(new Color(0xffffcc), "ToolTip.background"),
    TRACK(new Color(0xf0f0f0), "ScrollBar.track"),
    /**
     * The ScrollBar track constants on these lines each hold one key, so their colors can be set
     * independently of one another.
     */
    TRACK_FOREGROUND(new Color(0xc8c8c8), "ScrollBar.trackForeground"),
    TRACK_HIGHLIGHT(new Color(0x000000), "ScrollBar.trackHighlight"),
    TRACK_HIGHLIGHT_FOREGROUND(new Color(0x404040), "ScrollBar.trackHighlightForeground"),
    WINDOW(new Color(0xFFFFFF), "window"),
    /**
     * Every "Color.RAB_*" key on this line and the lines that follow is also listed under DUMMY
     * with a black default.
     */
    WINDOW_BUTTON_BACKGROUND_ACTIVE_END(new Color(0xfff4cc), "Color.RAB_BACKGROUND_ACTIVE_END"),
    WINDOW_BUTTON_BACKGROUND_ACTIVE_START(new Color(0xffd497), "Color.RAB_BACKGROUND_ACTIVE_START"),
    WINDOW_BUTTON_BACKGROUND_INACTIVE(new Color(0xf7f3ef), "Color.RAB_BACKGROUND_INACTIVE"),
    WINDOW_BUTTON_FOREGROUND(new Color(0x000000), "Color.RAB_FOREGROUND"),
    WINDOW_BUTTON_FOREGROUND_UNAVAILABLE(new Color(0x808080), "Color.RAB_FOREGROUND_UNAVAILABLE"),
    WINDOW_BUTTON_MOUSE_IN_BORDER(new Color(0x000000), "Color.RAB_MOUSE_IN_BORDER"),
    WINDOW_BUTTON_MOUSE_OUT_BORDER(new Color(0x808080), "Color.RAB_MOUSE_OUT_BORDER"),
    /**
     * Every "Color.TWTB_*" key from here on is also listed under DUMMY, except the GRADIENT_TOP
     * key.
     */
    WINDOW_TITLE_BAR_BACKGROUND_ACTIVE_END(new Color(0x607bb7), "Color.TWTB_BACKGROUND_ACTIVE_END"),
    WINDOW_TITLE_BAR_BACKGROUND_ACTIVE_START(new Color(0x91B5FF), "Color.TWTB_BACKGROUND_ACTIVE_START"),
    WINDOW_TITLE_BAR_BACKGROUND_INACTIVE_END(new Color(0xA7A49d), "Color.TWTB_BACKGROUND_INACTIVE_END"),
    WINDOW_TITLE_BAR_BACKGROUND_INACTIVE_START(new Color(0xc1bdb6), "Color.TWTB_BACKGROUND_INACTIVE_START"),
    WINDOW_TITLE_BAR_ID_BACKGROUND_ACTIVE(new Color(0xb7c8e8), "Color.TWTB_ID_BACKGROUND_ACTIVE"),
    WINDOW_TITLE_BAR_ID_BACKGROUND_ANIMATING(new Color(0xc0c0c0), "Color.TWTB_ID_BACKGROUND_ANIMATING"),
    /**
     * values() and ordinal() follow declaration order, so FLASHING_ONE comes before FLASHING_ZERO
     * even though its key ends in 1.
     */
    WINDOW_TITLE_BAR_ID_BACKGROUND_FLASHING_ONE(new Color(0xc0c0c0), "Color.TWTB_ID_BACKGROUND_FLASHING_1"),
    WINDOW_TITLE_BAR_ID_BACKGROUND_FLASHING_ZERO(new Color(0xb7c8e8), "Color.TWTB_ID_BACKGROUND_FLASHING_0"),
    /**
     * Unlike the other "Color.TWTB_*" keys, this one is not listed under DUMMY, so this constant
     * is the only one in the enum that claims it.
     */
    WINDOW_TITLE_BAR_ID_BACKGROUND_GRADIENT_TOP(new Color(0xFFFFFF), "Color.TWTB_ID_BACKGROUND_GRADIENT_TOP"),
    WINDOW_TITLE_BAR_ID_BACKGROUND_INACTIVE(new Color(0xc0c0c0), "Color.TWTB_ID_BACKGROUND_INACTIVE"),
    WINDOW_TITLE_BAR_ID_FOREGROUND_ACTIVE(new Color(0x000000), "Color.TWTB_ID_FOREGROUND_ACTIVE"),
    WINDOW_TITLE_BAR_ID_FOREGROUND_INACTIVE(new Color(0x808080), "Color.TWTB_ID_FOREGROUND_INACTIVE"),
    WINDOW_TITLE_BAR_TAB_FOREGROUND_SELECTED(new Color(0xFFFFFF), "Color.TWTB_TAB_FOREGROUND_SELECTED"),
    /**
     * The semicolon ends the constant list. Adding a constant here changes values() order and the
     * ordinals of any constants placed after it.
     */
    WINDOW_TITLE_BAR_TAB_FOREGROUND_UNSELECTED(new Color(0xd4d4d4), "Color.TWTB_TAB_FOREGROUND_UNSELECTED");

    /**
     * Either the keys passed to the constructor or the array from Clasz.strings.emptyArray(). It
     * is never reassigned after construction.
     */
    private final String[] colorKeys;
    /**
     * The only mutable state in the enum. It is changed by setColor and clearColorScheme and read
     * without any synchronisation.
     */
    private Color color;
    /**
     * Fixed at construction. getColor(false), getDefaultColor() and clearColorScheme() all rely on
     * this value never changing.
     */
    private final Color defaultColor;

    /**
     * Resets every constant at once, so all colors set through setColor are discarded. Afterwards
     * getColor() equals getDefaultColor() for each constant.
     */
    public static void clearColorScheme() {
        // values() returns a new array on each call, so this loop walks a private copy. It writes
        // the field directly without going through setColor. Constants whose default was null go
        // back to null.
        for (SwingPredefinedColor color : values())
            color.color = color.defaultColor;
    }

    /**
     * Runs once per constant during class initialisation, in declaration order. That is also when
     * the UIManager-based defaults above are read.
     */
    SwingPredefinedColor(Color color, String... colorKeys) {
        // Constants declared without keys get their key array from Clasz.strings.emptyArray()
        // instead of keeping the zero-length varargs array.
        if (colorKeys.length == 0)
            this.colorKeys = Clasz.strings.emptyArray();
        else
            this.colorKeys = colorKeys;
        // The same Color reference is stored as both the current and the default color. Until
        // setColor is called, the two fields are identical objects.
        this.color = color;
        // defaultColor is final, so this is its only assignment. The constructor never reads the
        // fields it sets, so the order of these assignments has no effect.
        defaultColor = color;
    }

    /**
     * The argument is stored as given, with no null check and no copy. If null is stored,
     * getColor() returns null and getColor(true) returns null.
     */
    public void setColor(Color color) {
        // The change is not pushed anywhere by this method. It shows up only in later calls to
        // getColor(), getColor(true) and hasDefaultColor().
        this.color = color;
    }

    /**
     * With useCurrent false, this ignores any color set through setColor and returns the value
     * captured at construction.
     */
    public Color getColor(boolean useCurrent) {
        // For example, after setColor(Color.RED) on BASE, getColor(true) returns Color.RED while
        // getColor(false) still returns the 0x33628c default.
        return useCurrent ? color : defaultColor;
    }

    /**
     * Same result as getColor(true). It returns null if setColor(null) was called, or if the
     * default was null and has not been replaced.
     */
    public Color getColor() {
        return color;
    }

    /**
     * Not affected by setColor or clearColorScheme. java.awt.Color has no mutators, so handing out
     * this reference cannot change the stored default.
     */
    public Color getDefaultColor() {
        return defaultColor;
    }

    /**
     * Returns the enum constant's identifier, for example "GENERAL_BACKGROUND". Renaming a
     * constant changes this value.
     */
    public String getName() {
        // Enum.name() is final, so this returns the declared identifier even if toString() is
        // overridden elsewhere.
        return name();
    }

    /**
     * Calls equals on defaultColor, so it needs a non-null default. For the four constants whose
     * default came from UIManager.getColor, that holds only if a Color was present at class
     * initialisation. A null current color against a non-null default gives false.
     */
    public boolean hasDefaultColor() {
        // Compares by Color.equals, which compares the packed ARGB value, not object identity. For
        // example, setColor(new Color(0xf0f0f0)) on CONTROL still counts as default. new
        // Color(0xf0f0f0, true) does not, because its alpha is 0 instead of 255.
        return defaultColor.equals(color);
    }

    /**
     * Returns the stored array itself. Any element a caller overwrites is changed for every later
     * caller of this constant.
     */
    public String[] getColorKeys() {
        // The field is final and set once, so each call on one constant returns the same array
        // instance.
        return colorKeys;
    }
}
