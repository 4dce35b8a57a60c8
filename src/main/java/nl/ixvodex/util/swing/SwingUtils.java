/*
 * Static Swing and AWT helpers. They set text rendering hints from the desktop's font settings,
 * build simple panels, and run work on the event dispatch thread and wait for the result. They
 * scale sizes and fonts by a global display percentage, and some change JDK internals through
 * reflection. The font and scaling helpers share the static fields displayScalingPercentage,
 * defaultFont and scaledDefaultFont. After the UIManager font defaults change, afterFontsChanged
 * must run so that the cached default fonts follow them.
 */
package nl.ixvodex.util.swing;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyEventDispatcher;
import java.awt.KeyEventPostProcessor;
import java.awt.KeyboardFocusManager;
import java.awt.PrintGraphics;
import java.awt.Stroke;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.font.FontRenderContext;
import java.awt.print.PrinterGraphics;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeListenerProxy;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.DelayQueue;
import java.util.function.Consumer;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;

import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.ArrayBuilder;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.IconUtils;
import nl.ixvodex.util.IntValueMap;
import nl.ixvodex.util.Interruption;
import nl.ixvodex.util.MathUtils;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.ReflectionUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.function.Predicate;
import nl.ixvodex.util.function.Supplier;
import nl.ixvodex.util.output.Output;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static java.awt.BorderLayout.CENTER;
import static java.awt.BorderLayout.NORTH;
import static java.awt.BorderLayout.SOUTH;
import static java.awt.BorderLayout.WEST;
import static java.awt.Font.PLAIN;
import static java.awt.RenderingHints.KEY_TEXT_ANTIALIASING;
import static java.awt.RenderingHints.KEY_TEXT_LCD_CONTRAST;
import static java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_DEFAULT;
import static java.awt.event.KeyEvent.VK_DECIMAL;
import static java.awt.event.KeyEvent.VK_EQUALS;
import static java.awt.event.KeyEvent.VK_PLUS;
import static java.lang.Math.max;

@SuppressWarnings("OverlyComplexMethod")
public final class SwingUtils {

    /**
     * Private so the class only serves as a holder of static helpers.
     */
    private SwingUtils() {
    }

    // -------------------------------------------------------------------------
    // Graphics initialization
    // -------------------------------------------------------------------------

    private static final Logger log = LogManager.getLogger();

    public static final Stroke DEFAULT_STROKE = new BasicStroke(1);

    /**
     * Desktop LCD contrast hint, or null when headless, when the desktop gives no hints or when
     * reading them fails.
     */
    private static final Object LCD_CONTRAST;
    /**
     * Normalised text anti-aliasing hint taken from the desktop settings, or null in the same
     * cases as LCD_CONTRAST.
     */
    private static final Object ANTI_ALIASING_HINT;

    static {
        Object lcdContrast;
        Object antiAliasingHint;
        // A headless environment has no desktop properties, so both hints stay null and
        // setDefaultTextRenderingHints leaves every graphics context untouched.
        if (GraphicsEnvironment.isHeadless()) {
            lcdContrast = null;
            antiAliasingHint = null;
        } else
            try {
                //noinspection unchecked
                final Map<Object, Object> m = (Map<Object, Object>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
                if (m == null) {
                    lcdContrast = null;
                    antiAliasingHint = null;
                } else {
                    final Object aaHint = m.get(KEY_TEXT_ANTIALIASING);
                    lcdContrast = m.get(KEY_TEXT_LCD_CONTRAST);
                    // Passing the raw desktop hint through a FontRenderContext turns it into a
                    // value that getAntiAliasingHint can return as a standard rendering hint
                    // value.
                    final FontRenderContext frc = new FontRenderContext(null, aaHint, VALUE_FRACTIONALMETRICS_DEFAULT);
                    antiAliasingHint = frc.getAntiAliasingHint();
                }
            } catch (@SuppressWarnings("CatchMayIgnoreException") Exception e) {
                lcdContrast = null;
                antiAliasingHint = null;
            }
        LCD_CONTRAST = lcdContrast;
        ANTI_ALIASING_HINT = antiAliasingHint;
    }

    public static void setDefaultTextRenderingHints(final Graphics graphics) {
        setDefaultTextRenderingHints(graphics, false);
    }

    /**
     * Copies the desktop text hints onto a screen Graphics2D. Printer graphics and plain Graphics
     * are skipped. Unless force is set, a default locale with the language code "zh" is skipped as
     * well.
     */
    public static void setDefaultTextRenderingHints(final Graphics graphics, final boolean force) {
        if (graphics instanceof PrinterGraphics) return;
        if (graphics instanceof PrintGraphics) return;
        if (!(graphics instanceof Graphics2D)) return;

        // TODO find a proper way to determine if a locale supports anti aliasing of text
        if (!force && "zh".equalsIgnoreCase(Locale.getDefault().getLanguage())) return;

        final Graphics2D g2 = (Graphics2D) graphics;
        // Anti-aliasing hint values are shared constants, so an identity check is enough; the hint
        // is set only when it differs.
        if (ANTI_ALIASING_HINT != null && ANTI_ALIASING_HINT != g2.getRenderingHint(KEY_TEXT_ANTIALIASING))
            g2.setRenderingHint(KEY_TEXT_ANTIALIASING, ANTI_ALIASING_HINT);
        // The contrast hint is compared with equals because it is a boxed number, not a shared
        // constant.
        if (LCD_CONTRAST != null && !LCD_CONTRAST.equals(g2.getRenderingHint(KEY_TEXT_LCD_CONTRAST)))
            g2.setRenderingHint(KEY_TEXT_LCD_CONTRAST, LCD_CONTRAST);
    }

    // -------------------------------------------------------------------------
    // Components
    // -------------------------------------------------------------------------

    /**
     * Returns a panel that contains the first component at the west side and the second one filling the rest.
     *
     * @param a left-hand component
     * @param b right-hand component
     * @return resulting panel
     */
    public static JPanel alignHorizontal(final Component a, final Component b) {
        return align(a, b, WEST);
    }

    /**
     * Puts the components left to right in a left-aligned FlowLayout, in array order and at their
     * preferred sizes.
     */
    public static JPanel alignHorizontal(final JComponent... comps) {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (final JComponent c : comps) panel.add(c);
        return panel;
    }

    /**
     * Compares position by position, so the same items in another order give false. A combo box
     * with a different item count gives false without looking at any items.
     */
    public static boolean allItemsEqual(final JComboBox combo, final Object[] values) {
        if (combo.getItemCount() != values.length) return false;
        for (int i = 0; i < values.length; i++)
            if (!ObjectUtils.equals(values[i], combo.getItemAt(i))) return false;
        return true;
    }

    /**
     * Returns a panel that contains the two given components.
     *
     * @param top    upper component
     * @param bottom lower component; will be stretched out to fill the panel
     * @return resulting panel
     */
    public static JPanel alignVertical(final Component top, final Component bottom) {
        return align(top, bottom, NORTH);
    }

    /**
     * The middle component takes CENTER and so gets all space left over by the top and bottom
     * components.
     */
    public static JPanel alignVertical(final Component top, final Component middle, final Component bottom) {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(top, NORTH);
        panel.add(middle, CENTER);
        panel.add(bottom, SOUTH);
        return panel;
    }

    /**
     * Builds a two-column form with labels on the left and inputs on the right. The two arrays
     * must have the same length. For example, two labels and two inputs give two rows, each
     * aligned on its text baseline.
     */
    public static JPanel alignLabelsAndInputs(Component[] label, Component[] input, boolean autoGaps) {
        Arguments.require.equals(label.length, input.length);
        JPanel panel = new JPanel();
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);
        layout.setAutoCreateGaps(autoGaps);

        GroupLayout.ParallelGroup c1 = layout.createParallelGroup();
        for (Component component : label) c1.addComponent(component);

        GroupLayout.ParallelGroup c2 = layout.createParallelGroup();
        for (Component component : input) c2.addComponent(component);

        // The horizontal group puts the label column next to the input column; each column is as
        // wide as its widest member.
        GroupLayout.SequentialGroup h = layout.createSequentialGroup();
        h.addGroup(c1);
        h.addGroup(c2);
        layout.setHorizontalGroup(h);

        // The vertical group takes the pairs one row at a time, so label[i] and input[i] share row
        // i.
        GroupLayout.SequentialGroup v = layout.createSequentialGroup();
        for (int i = 0; i < label.length; i++) {
            Component c1c = label[i];
            Component c2c = input[i];
            GroupLayout.ParallelGroup vv = layout.createParallelGroup(GroupLayout.Alignment.BASELINE);
            vv.addComponent(c1c).addComponent(c2c);
            v.addGroup(vv);
        }
        layout.setVerticalGroup(v);

        return panel;
    }

    /**
     * The small component takes the given BorderLayout side and the large one fills the rest. When
     * either one is a JLabel it is linked to the other with setLabelFor, for mnemonics and
     * accessibility.
     */
    public static JPanel align(final Component small, final Component large, final String position) {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(small, position);
        panel.add(large, CENTER);
        if (small instanceof JLabel) ((JLabel) small).setLabelFor(large);
        if (large instanceof JLabel) ((JLabel) large).setLabelFor(small);
        return panel;
    }

    /**
     * Sets visibility of all the given components.
     *
     * @param components array of components
     * @param visible    whether the components should be visible or invisible
     */
    public static void setVisible(final Component[] components, final boolean visible) {
        for (final Component component : components) component.setVisible(visible);
    }

    /**
     * Walks the list by index instead of by iterator.
     */
    public static void setVisible(final List<? extends Component> components, final boolean visible) {
        final int s = components.size();
        for (int i = 0; i < s; i += 1) components.get(i).setVisible(visible);
    }

    /**
     * Adds the two resource bundles to the UI defaults only when the default locale's language is
     * Dutch ("nl"). Any other language keeps the standard Swing texts.
     */
    public static void registerDefaultLocaleLanguageResourceBundle() {
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("nl")) {
            UIManager.getDefaults().addResourceBundle("nl.ixvodex.util.swing.resources.basic");
            UIManager.getDefaults().addResourceBundle("nl.ixvodex.util.swing.resources.windows");
        }
    }

    /**
     * Gives a text corresponding to the given key stroke. A modified equals key is rendered as plus.
     *
     * @param ksp key stroke provider
     * @return description text of the key stroke
     */
    public static String getKeyStrokeText(final KeyStrokeProvider ksp) {
        return getKeyStrokeText(ksp.getKeyStroke());
    }

    /**
     * Gives a text corresponding to the given key stroke. A modified equals key is rendered as plus.
     *
     * @param keyStroke AWT key stroke
     * @return description text of the key stroke
     */
    public static String getKeyStrokeText(final KeyStroke keyStroke) {
        String text = "";
        // The modifier text, such as the text for Ctrl, is followed by '+' before the key name. An
        // unmodified stroke gives the key name alone.
        if (keyStroke.getModifiers() != 0)
            text += KeyEvent.getKeyModifiersText(keyStroke.getModifiers()) + '+';
        int keyCode = keyStroke.getKeyCode();
        // With a modifier, VK_EQUALS is shown as VK_PLUS. For example, a Ctrl plus equals stroke
        // reads as the Ctrl text, '+', then the text for the plus key.
        if (keyCode == VK_EQUALS && keyStroke.getModifiers() != 0) keyCode = VK_PLUS;
        text += KeyEvent.getKeyText(keyCode);
        return text;
    }

    /**
     * Adds a key listener that makes the numpad decimal key type the decimal separator of the current locale.
     *
     * @param c component to add the listener to
     */
    public static void fixDecimalKey(final Component c) {
        // AWT sends keyPressed before keyTyped. The listener therefore records the key code on
        // press and rewrites the typed character when that code came from the numeric keypad
        // decimal key.
        c.addKeyListener(new KeyAdapter() {
            // Holds the code of the last pressed key. keyTyped events carry no key code, so this
            // field is the only way to tell where the character came from.
            private int keyCode = 0;

            @Override
            public void keyPressed(final KeyEvent e) {
                keyCode = e.getKeyCode();
            }

            @Override
            public void keyTyped(final KeyEvent e) {
                if (keyCode == VK_DECIMAL) e.setKeyChar(TextUtils.getDecimalSeparator());
            }
        });
    }

    /**
     * Reads the shared TimerQueue of the main AppContext through reflection on JDK internals and
     * returns the Timer of every queued DelayedTimer.
     */
    public static Timer[] getRunningTimers() {
        try {
            final Class<?> timerQueueClass = Class.forName("javax.swing.TimerQueue");
            final Object sharedInstanceKey = ReflectionUtils.getStatic(timerQueueClass.getDeclaredField("sharedInstanceKey"));
            final Class<?> appContextClass = Class.forName("sun.awt.AppContext");
            final Object mainAppContext = ReflectionUtils.getStatic(appContextClass.getDeclaredField("mainAppContext"));
            // When there is no main AppContext, TimerQueue or queue, an empty array is returned
            // instead of failing.
            if (mainAppContext == null) return Clasz.get(Timer.class).emptyArray();
            final Object timerQueue = ((Map<?, ?>) ReflectionUtils.get(mainAppContext, appContextClass.getDeclaredField("table"))).get(sharedInstanceKey);
            if (timerQueue == null) return Clasz.get(Timer.class).emptyArray();
            final DelayQueue<?> queue = (DelayQueue<?>) ReflectionUtils.get(timerQueue, timerQueueClass.getDeclaredField("queue"));
            if (queue == null) return Clasz.get(Timer.class).emptyArray();
            final Class<?> delayedTimerClass = Class.forName("javax.swing.TimerQueue$DelayedTimer");
            return Clasz.get(Timer.class).newArrayFromMapped(queue, delayed -> (Timer) ReflectionUtils.get(delayed, delayedTimerClass.getDeclaredField("timer")));
        } catch (Interruption | ThreadDeath e) {
            throw e;
        } catch (Throwable t) {
            log.warn("Failed to get queued Swing timers. %s", t);
            return Clasz.get(Timer.class).emptyArray();
        }
    }

    /**
     * Gathers the action listeners of the running timers. A null class loader means the bootstrap
     * loader, so listeners of JDK classes are left out.
     */
    public static ActionListener[] getRunningTimerListeners() {
        final ArrayBuilder<ActionListener> listeners = Clasz.actionListeners.newArrayBuilder();
        for (final Timer timer : getRunningTimers())
            for (final ActionListener listener : timer.getActionListeners())
                if (listener.getClass().getClassLoader() != null) listeners.add(listener);
        return listeners.build();
    }

    // Collects the KeyboardFocusManager listeners, dispatchers and post processors that were not loaded by the bootstrap class loader.
    @SuppressWarnings("unchecked")
    public static Object[] getKeyboardFocusManagerHooks() {
        final ArrayBuilder<Object> hooks = Clasz.objects.newArrayBuilder();
        final KeyboardFocusManager keyboardFocusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // A listener added for a single property name is wrapped in a proxy.
        for (final PropertyChangeListener propertyChangeListener : keyboardFocusManager.getPropertyChangeListeners()) {
            final Object listener = propertyChangeListener instanceof PropertyChangeListenerProxy
                    ? ((PropertyChangeListenerProxy) propertyChangeListener).getListener() : propertyChangeListener;
            if (listener != null && listener.getClass().getClassLoader() != null)
                hooks.add(listener);
        }
        for (final VetoableChangeListener vetoableChangeListener : keyboardFocusManager.getVetoableChangeListeners()) {
            final Object listener = vetoableChangeListener instanceof VetoableChangeListenerProxy
                    ? ((VetoableChangeListenerProxy) vetoableChangeListener).getListener() : vetoableChangeListener;
            if (listener != null && listener.getClass().getClassLoader() != null)
                hooks.add(listener);
        }
        // Key event dispatchers and post processors have no public getters, so their private lists
        // are read through reflection. A failure in one block is logged and does not stop the
        // other.
        try {
            final Field field = KeyboardFocusManager.class.getDeclaredField("keyEventDispatchers");
            final List<KeyEventDispatcher> dispatchers = (List<KeyEventDispatcher>) ReflectionUtils.get(keyboardFocusManager, field);
            for (int i = 0, s = dispatchers.size(); i < s; i++) {
                final KeyEventDispatcher dispatcher = dispatchers.get(i);
                if (dispatcher.getClass().getClassLoader() != null)
                    hooks.add(dispatcher);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        try {
            final Field field = KeyboardFocusManager.class.getDeclaredField("keyEventPostProcessors");
            final List<KeyEventPostProcessor> dispatchers = (List<KeyEventPostProcessor>) ReflectionUtils.get(keyboardFocusManager, field);
            for (int i = 0, s = dispatchers.size(); i < s; i++) {
                final KeyEventPostProcessor postProcessor = dispatchers.get(i);
                if (postProcessor.getClass().getClassLoader() != null)
                    hooks.add(postProcessor);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return hooks.build();
    }


    // Swaps the hour-of-day date format fields so that spinners work with date patterns containing 'k'.
    private static boolean spinnerDatePatternContainsK = false;

    /**
     * Returns at once when the wanted state is already set, so repeated calls do nothing. The
     * change edits static DateFormat.Field objects and therefore affects every date format in the
     * JVM.
     */
    public static void setSpinnerDatePatternContainsK(boolean containsK) {
        if (containsK == spinnerDatePatternContainsK) return;
        spinnerDatePatternContainsK = containsK;

        try {
            final Field calendarFieldField = DateFormat.Field.class.getDeclaredField("calendarField");
            // 11 is the value of Calendar.HOUR_OF_DAY. Exactly one of HOUR_OF_DAY0 ('H') and
            // HOUR_OF_DAY1 ('k') gets it, depending on containsK.
            ReflectionUtils.putInt(DateFormat.Field.HOUR_OF_DAY0, calendarFieldField, containsK ? -1 : 11);
            ReflectionUtils.putInt(DateFormat.Field.HOUR_OF_DAY1, calendarFieldField, containsK ? 11 : -1);
            final DateFormat.Field[] calendarToFieldMap = (DateFormat.Field[]) ReflectionUtils.getStatic(DateFormat.Field.class.getDeclaredField("calendarToFieldMapping"));
            // The reverse mapping from calendar field to format field must point at the same Field
            // that now holds HOUR_OF_DAY, or the two would disagree.
            calendarToFieldMap[Calendar.HOUR_OF_DAY] = (containsK
                    ? DateFormat.Field.HOUR_OF_DAY1 : DateFormat.Field.HOUR_OF_DAY0);
        } catch (final NoSuchFieldException e) {
            assert false;
        }
    }

    // -------------------------------------------------------------------------
    // Construct and wait
    // -------------------------------------------------------------------------

    public static <E extends Throwable> void invokeAndWait(final nl.ixvodex.util.function.Runnable<E> todo) throws E {
        // Wraps the runnable as a supplier that returns null, so it shares the wait and exception
        // handling of callAndWait.
        callAndWait(() -> {
            todo.run();
            return null;
        });
    }

    /**
     * Runs the supplier on the event dispatch thread and blocks until it finishes.
     * EventQueue.invokeAndWait throws an Error when called from the dispatch thread itself, so
     * callers must be on another thread.
     */
    public static <T, E extends Throwable> T callAndWait(final Supplier<T, E> todo) throws E {
        // A mutable holder lets the lambda on the dispatch thread pass its result back to the
        // waiting thread.
        final Output<T> output = Output.of(null);
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    output.set(todo.get());
                } catch (Throwable e) {
                    // The supplier may throw a checked E, which Runnable cannot declare. It is
                    // rethrown unchecked here, arrives wrapped in InvocationTargetException, and
                    // is unwrapped below.
                    throw ExceptionUtils.sneakyThrow(e);
                }
            });
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the unchecked Interruption is thrown, so
            // callers further up can still see the interrupt.
            Thread.currentThread().interrupt();
            throw new Interruption();
        } catch (InvocationTargetException e) {
            // The supplier's own exception is rethrown in place of the wrapper, so callers see the
            // E they declared.
            throw ExceptionUtils.sneakyThrow(e.getTargetException());
        }
        return output.get();
    }

    /**
     * Similar to JComponent.setBorder(TitledBorder), but works as well if the original border is not null.
     *
     * @param component     for which we set the border mimicking JComponent.setBorder(TitledBorder)
     * @param title         title text of the border
     * @param titlePosition value specifies placement of the title (position on border). Example
     *                      values: TitledBorder.ABOVE_TOP, TitledBorder.LEFT.
     */
    public static void setBorderTitle(final JComponent component, final String title, final int titlePosition) {
        // Does nothing when the title and position are already as requested, which avoids a
        // needless repaint.
        final TitledBorder border = ensureTitledBorder(component);
        if (TextUtils.equals(border.getTitle(), title) && border.getTitlePosition() == titlePosition)
            return;

        border.setTitlePosition(titlePosition);
        border.setTitle(title);
        component.repaint();
    }

    private static TitledBorder ensureTitledBorder(final JComponent component) {
        final Border oldBorder = component.getBorder();
        // Only a border of exactly the TitledBorder class is reused. A subclass, or any other
        // border, is wrapped in a new TitledBorder instead.
        if (oldBorder != null && oldBorder.getClass() == TitledBorder.class)
            return (TitledBorder) oldBorder;

        // Construct titledBorder mimicking JComponent.setBorder implementation
        final TitledBorder newBorder = new TitledBorder(component.getBorder());
        component.setBorder(newBorder);
        return newBorder;
    }

    /**
     * Widens the dialog to the title width plus 120 pixels when its preferred width is smaller.
     * For example, a 200 pixel title and a preferred width of 250 give max(320, 250) = 320. The
     * height is reset to the preferred height.
     */
    public static void ensureTitleFits(final JDialog dialog) {
        if (null == dialog.getTitle()) return;
        final int titleWidth = dialog.getFontMetrics(dialog.getFont()).stringWidth(dialog.getTitle());
        final int dialogWidth = max(120 + titleWidth, dialog.getPreferredSize().width);
        dialog.setSize(new Dimension(dialogWidth, dialog.getPreferredSize().height));
    }

    /**
     * Same as the dialog version but with a 180 pixel margin. For example, a 200 pixel title and a
     * preferred width of 300 give a width of 380.
     */
    public static void ensureTitleFits(final JFrame frame) {
        if (null == frame.getTitle()) return;
        final int titleWidth = frame.getFontMetrics(frame.getFont()).stringWidth(frame.getTitle());
        final int frameWidth = max(180 + titleWidth, frame.getPreferredSize().width);
        frame.setSize(new Dimension(frameWidth, frame.getPreferredSize().height));
    }

    /**
     * MIN and MAX bound the display scale percentages. setDisplayScalingPercentage stores its
     * argument without checking it against them.
     */
    public static final int MIN_DISPLAY_SCALE_PERCENTAGE = 100;
    public static final int MAX_DISPLAY_SCALE_PERCENTAGE = 300;

    /**
     * Display scale used by scale, getScaledFontSize and getScaledFont; 100 means no scaling.
     */
    private static int displayScalingPercentage = 100;

    public static void setDisplayScalingPercentage(final int displayScalingPercentage) {
        SwingUtils.displayScalingPercentage = displayScalingPercentage;
        // Cached icons were made at the old scale, so the cache is cleared and icons are rebuilt
        // at the new one.
        IconUtils.clearIconCache();
    }

    /**
     * Replaces every FontUIResource in the UI defaults with a plain font. On Linux it is always
     * Open Sans, sized by the override for the key or else the current size, then scaled.
     * Elsewhere the key chooses the face, and the size is scaled from 12 points for the listed
     * keys or 11 for the rest.
     */
    public static void fixFonts(final IntValueMap<String> fontSetupOverrides) {
        final Set<String> tahomaFonts = Set.of(
                "List.font", "TableHeader.font", "Panel.font", "ToggleButton.font",
                "ComboBox.font", "ScrollPane.font", "Spinner.font", "Slider.font", "EditorPane.font", "Tree.font", "TitledBorder.font",
                "Table.font", "Label.font", "TextField.font", "TextPane.font", "CheckBox.font", "ProgressBar.font",
                "FormattedTextField.font", "PasswordField.font", "Viewport.font", "TabbedPane.font",
                "RadioButton.font", "Button.font"
        );

        final Set<String> dialogFonts = Set.of(
                "TextArea.font",
                "CheckBoxMenuItem.acceleratorFont", "Menu.acceleratorFont", "ColorChooser.font", "RadioButtonMenuItem.acceleratorFont"
        );

        // A key may be in this set and in a face set at once. For example, TextArea.font gets the
        // Dialog face at a 12 point base size.
        final Set<String> twelvePointFonts = Set.of("OptionPane.buttonFont", "TextArea.font", "RadioButtonMenuItem.font", "OptionPane.font", "ToolBar.font", "CheckBoxMenuItem.font", "FileChooser.listFont", "MenuBar.font", "PopupMenu.font", "MenuItem.font", "MenuItem.acceleratorFont", "CheckBoxMenuItem.acceleratorFont", "Menu.acceleratorFont", "ColorChooser.font", "Menu.font", "InternalFrame.titleFont", "OptionPane.messageFont", "RadioButtonMenuItem.acceleratorFont", "ToolTip.font"
        );

        for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); ) {
            final Object key = keys.nextElement();
            final Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                final FontUIResource f = (FontUIResource) value;
                if (SystemUtils.IS_LINUX) {
                    final int size = MathUtils.round(getScaledFontSize(fontSetupOverrides.get((String) key, f.getSize())));
                    UIManager.put(key, new FontUIResource("Open Sans", PLAIN, size));
                } else {
                    final String fontName = getFontName(tahomaFonts, dialogFonts, (String) key);
                    final float size = getScaledFontSize(twelvePointFonts.contains(key) ? 12 : 11);
                    UIManager.put(key, new FontUIResource(fontName, PLAIN, MathUtils.round(size)));
                }
            }
        }
        // The cached default fonts are refreshed only after every key has been replaced, so they
        // pick up the new Label.font.
        afterFontsChanged();
    }

    /**
     * Must run after any change to the UIManager font defaults. The scaled font becomes the new
     * Label.font; the unscaled default takes its face but keeps its previous size.
     */
    public static void afterFontsChanged() {
        scaledDefaultFont = UIManager.getDefaults().getFont("Label.font");
        defaultFont = scaledDefaultFont.deriveFont(defaultFont.getSize2D());
    }

    /**
     * Unscaled base font, first built from Label.font. afterFontsChanged keeps its size and
     * changes only its face.
     */
    private static Font defaultFont = UIManager.getDefaults().getFont("Label.font").deriveFont(Font.PLAIN);
    /**
     * Base font that already carries the display scaling; every getFont and getScaledFont variant
     * derives from it.
     */
    private static Font scaledDefaultFont = UIManager.getDefaults().getFont("Label.font").deriveFont(Font.PLAIN);

    /**
     * Tahoma takes precedence when a key is in both sets; keys in neither set get Segoe UI.
     */
    private static String getFontName(final Set<String> tahomaFonts, final Set<String> dialogFonts, final String key) {
        if (tahomaFonts.contains(key))
            return "Tahoma";
        if (dialogFonts.contains(key))
            return "Dialog";
        return "Segoe UI";
    }

    /**
     * Keeps each font's size and only changes the face for every FontUIResource key, then
     * refreshes the cached defaults.
     */
    public static void setAllFonts(final String fontName) {
        for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements(); ) {
            final Object key = keys.nextElement();
            final Object value = UIManager.get(key);
            if (value instanceof FontUIResource) {
                final FontUIResource f = (FontUIResource) value;
                UIManager.put(key, new FontUIResource(fontName, PLAIN, f.getSize()));
            }
        }
        afterFontsChanged();
    }

    public static int getDisplayScalingPercentage() {
        return displayScalingPercentage;
    }

    public static Font getDefaultFont() {
        return defaultFont;
    }

    public static Font getScaledDefaultFont() {
        return scaledDefaultFont;
    }

    /**
     * The size is used as given, with no display scaling applied; use getScaledFont for a scaled
     * size.
     */
    public static Font getFont(final float size) {
        return scaledDefaultFont.deriveFont(size);
    }

    public static Font getFont(final int style, final float size) {
        return scaledDefaultFont.deriveFont(style, size);
    }

    public static Font getScaledFont(final float size) {
        return scaledDefaultFont.deriveFont(getScaledFontSize(size));
    }

    public static Font getScaledFont(final int style, final float size) {
        return scaledDefaultFont.deriveFont(style, getScaledFontSize(size));
    }

    /**
     * Multiplies in float, so fractions survive. For example, size 11 at 150 percent gives 16.5.
     */
    public static float getScaledFontSize(final float size) {
        return size * displayScalingPercentage / 100f;
    }

    public static Font getScaledFont(final Font font) {
        // getSize2D is a float, so the division by 100 is done in floating point too.
        return font.deriveFont(font.getSize2D() * displayScalingPercentage / 100);
    }

    /**
     * Starts at the parent, so a container that is itself a JInternalFrame is not returned.
     * Returns null when no ancestor is one.
     */
    public static JInternalFrame getDashboardFrame(final Container container) {

        // Find the dashboard to which the dialog belongs
        Container p = container.getParent();
        while (p != null) {
            if (p instanceof JInternalFrame) return (JInternalFrame) p;
            p = p.getParent();
        }

        return null;
    }

    /**
     * Adapts a Consumer to ComponentListener; only componentShown events reach it and the other
     * three callbacks do nothing.
     */
    public static void addComponentShownListener(final Component component, final Consumer<ComponentEvent> componentShownListener) {
        component.addComponentListener(new ComponentListener() {
            @Override
            public void componentResized(final ComponentEvent e) {
            }

            @Override
            public void componentMoved(final ComponentEvent e) {
            }

            @Override
            public void componentShown(final ComponentEvent e) {
                componentShownListener.accept(e);
            }

            @Override
            public void componentHidden(final ComponentEvent e) {
            }
        });
    }

    /**
     * Each dimension is the larger of the two. For example, 100x40 and 80x60 give 100x60.
     */
    public static Dimension join(Dimension d1, Dimension d2) {
        return new Dimension(max(d1.width, d2.width), max(d1.height, d2.height));
    }

    /**
     * Integer arithmetic drops the fraction. For example, 7 at 150 percent gives 1050 / 100 = 10.
     */
    public static int scale(final int i) {
        return i * displayScalingPercentage / 100;
    }

    /**
     * Walks the whole tree depth first. Only preferred, maximum and minimum sizes that were set
     * explicitly are scaled; computed sizes follow from the scaled fonts and contents.
     */
    public static void scale(final JComponent component) {
        for (int c = 0, nc = component.getComponentCount(); c < nc; c++) {
            final Component child = component.getComponent(c);
            final Dimension pd = child.getPreferredSize();
            if (child.isPreferredSizeSet())
                child.setPreferredSize(new Dimension(scale(pd.width), scale(pd.height)));
            final Dimension md = child.getMaximumSize();
            if (child.isMaximumSizeSet())
                child.setMaximumSize(new Dimension(scale(md.width), scale(md.height)));
            final Dimension minSize = child.getMinimumSize();
            if (child.isMinimumSizeSet())
                child.setMinimumSize(new Dimension(scale(minSize.width), scale(minSize.height)));
            if (component.getLayout() == null) // Otherwise resized again by laying out
                child.setBounds(scale(child.getX()), scale(child.getY()), scale(child.getWidth()), scale(child.getHeight()));
            // Recursion goes only through JComponent children; the contents of plain AWT
            // containers are not scaled.
            if (child instanceof JComponent) scale((JComponent) child);
        }
    }

    /**
     * Searches depth first in pre-order and returns the first match or null. Each child is cast to
     * JComponent, so the tree must hold only JComponents.
     */
    public static JComponent find(final JComponent component, final Predicate<JComponent, Error> predicate) {
        for (int c = 0, nc = component.getComponentCount(); c < nc; c++) {
            final JComponent child = (JComponent) component.getComponent(c);
            if (predicate.test(child))
                return child;
            if (child.getComponentCount() != 0) {
                final JComponent sub = find(child, predicate);
                if (sub != null) return sub;
            }
        }
        return null;
    }

    /**
     * Treats a null component as not visible.
     */
    public static boolean isVisible(final JComponent comp)
    {
        if (comp == null)
            return false;
        return comp.isVisible();
    }

    /**
     * Optional handler tried first by browse. It returns true when it has opened the link itself.
     */
    private static Predicate<String, Exception> defaultBrowser = null;

    public static void setDefaultBrowser(final Predicate<String, Exception> defaultBrowser) {
        SwingUtils.defaultBrowser = defaultBrowser;
    }

    /**
     * Tries the custom handler first. Under WSL with X11 it passes the link to explorer.exe;
     * otherwise it uses Desktop.browse. On any failure it falls back to xdg-open on Linux, or to
     * rundll32 elsewhere.
     */
    public static void browse(final URI url) {
        try {
            if (defaultBrowser != null && defaultBrowser.test(url.toString())) return;
            if (SystemUtils.isWsl() && SystemUtils.isX11()) SystemUtils.exec(new File("explorer.exe"), new String[]{url.toString()}, null, null);
            else Desktop.getDesktop().browse(url);
        } catch (Exception e) {
            // On Linux, success with xdg-open ends the method. A failed xdg-open logs the first
            // exception only and returns without trying rundll32.
            if (SystemUtils.IS_LINUX) try {
                Runtime.getRuntime().exec("xdg-open " + url);
                return;
            } catch (IOException ze) {
                log.error("Failed to launch browser to open %s %s", url, e);
                return; // skip logging 2nd failure
            }
            log.error("Failed Desktop.getDesktop().browse(url.toURI())%s %s", url, e);
            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " + url);
            } catch (Exception ze) {
                log.error("Failed to launch browser to open %s %s", url, ze);
            }
        }
    }

    /**
     * Inserts newlines so that each line fits in the given pixel width, using Swing's break rules.
     * An empty string or a string that already fits is returned as is.
     */
    public static String wrap(final String string, double width, final FontMetrics metrics) {
        if (string.isEmpty()) return string;
        StringBuilder b = null; // Create string builder on demand
        char[] array = string.toCharArray();
        for (int o = 0; o < array.length; ) {
            // len is how many characters from offset o fit in the width, measured with the given
            // font metrics.
            int len = Utilities.getBreakLocation(new Segment(array, o, array.length - o), metrics, 0, (int) width, null, 0);
            if (o == 0 && len == array.length) return string; // No breaks
            // When not even one character fits, one is taken anyway, so the offset always advances
            // and the loop ends.
            if (len == 0) len = 1;
            // The builder is created on the first break. Its capacity allows the text plus about
            // one newline per line of the first line's length; for example, 100 characters with
            // len 25 give 100 + 4 + 1 = 105.
            if (b == null) b = new StringBuilder(string.length() + string.length() / len + 1);
            else b.append('\n');
            b.append(array, o, len);
            o += len;
        }
        assert b != null;
        return b.toString();
    }

}
