package nl.ixvodex.util;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ErrorDisplayer displays errors (usually uncaught exceptions) to the user.
 * Ideally exception should be captured in the application, but this is not always possible if
 * for example a non-model event handler threw an exception.
 * Returning to the program after such errors is typically not possible if these exceptions are
 * caused by bugs in the software, resulting in an inconsistent state.
 * <p>
 * It is encouraged to use as few uncaught exceptions as possible to prevent that the user loses
 * information or his/her work. For example, runtimeExceptions in threads should be caught, and
 * plain runtimeExceptions by themselves (ideally) should not be thrown, but indicate a bug in the software.
 */
public final class ErrorDisplayer
{
   private final static Logger log = LogManager.getLogger();

   private static boolean continueAllowed = false; // whether the user may continue after an error
   private static final AtomicInteger errorCount = new AtomicInteger();
   private static final AtomicBoolean errorMessageDialogShowing = new AtomicBoolean(false);
   private static Listener<ErrorDisplayer> exitRequestedListener = null;

   private static final Thread.UncaughtExceptionHandler uncaughtExceptionHandler = (t, e) ->
   {
      // While a dialog is pending or open, every further uncaught exception is dropped without
      // logging or counting.
      if (errorMessageDialogShowing.get())
         return;

      boolean ignore = false;
      // thrown an error which doesn't indicate a real bug?
      Throwable deepestCause = ExceptionUtils.getDeepestCause(e);
      ignore |= deepestCause instanceof InterruptedException;
      ignore |= deepestCause instanceof Interruption;
      ignore |= deepestCause instanceof ThreadDeath;
      if (ignore)
         return;

      // Matched by exact message text. Such errors are logged at debug level, and all windows are
      // repainted instead of showing a dialog.
      if (deepestCause instanceof ClassCastException &&
          TextUtils.equals(deepestCause.getMessage(), "sun.awt.image.BufImgSurfaceData cannot be cast to sun.java2d.xr.XRSurfaceData"))
      {
         log.debug(e);
         for (Window w : WindowUtils.getWindows())
            w.repaint();
         return;
      }

      if (e instanceof IllegalStateException &&
          TextUtils.equals(e.getMessage(), "Buffers have not been created"))
      {
         log.debug(e);
         return;
      }

      // The NullPointerException may be the thrown exception itself or its deepest cause.
      if (e instanceof NullPointerException || ExceptionUtils.getDeepestCause(e) instanceof NullPointerException)
      {
         NullPointerException npe;
         if (e instanceof NullPointerException)
            npe = (NullPointerException)e;
         else
            npe = (NullPointerException)ExceptionUtils.getDeepestCause(e);

         // Only the top frame is checked, and an empty stack trace skips all three checks.
         StackTraceElement[] stackTraceElementArray = npe.getStackTrace();
         if (stackTraceElementArray.length > 0 && isSwingRemoteDesktopBug(stackTraceElementArray[0]))
         {
            if (log.isDebugEnabled())
               log.debug(TextUtils.defaultIfNull(npe.getMessage(), "null"), e);
            for (Window w : WindowUtils.getWindows())
               w.repaint();
            return;
         }

         // workaround for a bug in the Oracle single sign-on application.
         if (stackTraceElementArray.length > 0 && isOracleSingleLogonManagerBug(stackTraceElementArray[0]))
         {
            log.debug(e);
            return;
         }

         // workaround for a JDK bug when resizing an html ImageView
         if (stackTraceElementArray.length > 0 && isImageViewResizeJdkBug(stackTraceElementArray[0]))
         {
            log.debug(e);
            return;
         }
      }

      if (e instanceof ThreadDeath)                          // Thread.stop()?
         return;

      log.error(e);

      // Skip errors so that you avoid a whole series of error display (only show after every 1000 errors)
      if (errorCount.getAndIncrement() % 1000 != 0)
         return;


      // Set before the dialog is queued, so exceptions that arrive before it appears are dropped
      // too. Only the continue-allowed path clears it again.
      errorMessageDialogShowing.set(true);
      // Show the error message on the event dispatch thread.
      EventQueue.invokeLater(() -> showErrorMessage(e));
   };

   private static boolean isSwingRemoteDesktopBug(StackTraceElement stackTraceElement)
   {
      if (TextUtils.equals(stackTraceElement.getClassName(), "com.sun.java.swing.plaf.windows.XPStyle$Skin") &&
          TextUtils.equals(stackTraceElement.getMethodName(), "getWidth"))
      {
         return true;
      }

      if (TextUtils.equals(stackTraceElement.getClassName(), "com.sun.java.swing.plaf.windows.WindowsTableHeaderUI$XPDefaultRenderer") &&
          TextUtils.equals(stackTraceElement.getMethodName(), "paint"))
      {
         return true;
      }

      return false;
   }

   private static boolean isOracleSingleLogonManagerBug(StackTraceElement stackTraceElement)
   {
      if (TextUtils.equals(stackTraceElement.getClassName(), "com.passlogix.vgo.ho.ApplicationWindow") &&
          TextUtils.equals(stackTraceElement.getMethodName(), "getWindow"))
      {
         return true;
      }

      return false;
   }

   private static boolean isImageViewResizeJdkBug(StackTraceElement stackTraceElement)
   {
      if (TextUtils.equals(stackTraceElement.getClassName(), "javax.swing.text.html.ImageView") &&
          TextUtils.equals(stackTraceElement.getMethodName(), "updateImageSize"))
      {
         return true;
      }
      return false;
   }

   private ErrorDisplayer()
   {
      // Prevent instantiation
   }

   public static void init()
   {
      // Applies to every thread that has no handler of its own.
      Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
   }

   public static void setContinueAllowed(boolean continueAllowed)
   {
      ErrorDisplayer.continueAllowed = continueAllowed;
   }

   public static void setExitRequestedListener(Listener<ErrorDisplayer> exitRequestedListener)
   {
      ErrorDisplayer.exitRequestedListener = exitRequestedListener;
   }

   private static String getFormattedMessage(String actionMsg, Throwable t)
   {
      return ExceptionUtils.getMessage(t) + "\n\n" +
             "An unexpected exception has occurred. The full message is written to the log file and has been copied to the clipboard.\n" +
             "Please use the log message on the clipboard (or log file) for communications with Delft-FEWS Support.\n\n" +
             actionMsg;
   }


   public static void showErrorMessage(Throwable t)
   {
      StringWriter stringWriter = new StringWriter();
      Throwable deepestCause = ExceptionUtils.getDeepestCause(t);
      try (PrintWriter printWriter = new PrintWriter(stringWriter))
      {
         deepestCause.printStackTrace(printWriter);
      }

      String trace = stringWriter.toString();
      // Heap size is given in units of 10^6 bytes, so 2_000_000_000 shows as 2000m.
      String manifiest = App.getManifest() + ", jre: " + SystemUtils.JAVA_VERSION + ", os:" + SystemUtils.OS_NAME + ", user:" + SystemUtils.getUserDisplayName() + ", mx: " + MemoryManager.HEAP_SIZE / 1_000_000 + "m";

      // Only the deepest cause's stack trace is copied, with tabs replaced by spaces.
      ClipboardUtils.setText(manifiest + ", " + ExceptionUtils.getMessage(t) + ", " + trace.replace('\t', ' '));
      Window window = App.getMainWindow();
      if (window != null)
         window.requestFocus();
      else
      {
         try
         {
            // Without a main window the dialog is parented to the top window. Any failure to find
            // one leaves it unparented, except Interruption and ThreadDeath, which propagate.
            window = WindowUtils.findTopWindow();
         }
         catch (Interruption | ThreadDeath e)
         {
            throw e; // rethrow
         }
         catch (Throwable ommitedException)
         {
            window = null;
         }  // just don't show it on top
      }

      if (continueAllowed)
      {
         int answer = 0;
         try
         {
            // Compared by simple class name, so a class named SQLTimeOutException in any package
            // matches.
            if (TextUtils.equals(deepestCause.getClass().getSimpleName(), "SQLTimeOutException"))
            {
               answer = JOptionPane.showConfirmDialog(window,
                                                      "Database connection timeout\nDo you want to quit the application?",
                                                      "Timeout",
                                                      JOptionPane.YES_NO_OPTION,
                                                      JOptionPane.INFORMATION_MESSAGE);
            }
            else
            {
            answer = JOptionPane.showConfirmDialog(window,
                                                   getFormattedMessage("Do you want to quit the application?", t),
                                                   "FULL ERROR MESSAGE NOW ON THE CLIPBOARD",
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.INFORMATION_MESSAGE);
            }
         }
         catch (Interruption | ThreadDeath e)
         {
            throw e; // rethrow
         }
         catch (Throwable ommitedException) {} // just abort

         // answer starts at 0, which equals JOptionPane.YES_OPTION, so if the dialog itself fails
         // the application exits.
         if (answer == JOptionPane.YES_OPTION)
            exit();
         errorMessageDialogShowing.set(false);
      }
      else
      {
         try
         {
            // A null message falls back to the exception's string form. For example,
            // "Disk full. Retry" becomes "Disk full.\nRetry".
            String msg = (t.getMessage() != null ? t.getMessage() : t.toString()).replaceAll("\\. ", ".\n");
            String detail = "The full message is written to the log file and has been copied to the clipboard.\n" +
                            "Please use the log message on the clipboard (or log file) for communications with Delft-FEWS Support.\n\n";
            JTextArea textArea = new JTextArea(14, 100);
            textArea.setText(msg + "\n\n" + detail);
            textArea.setEditable(false);
            JOptionPane.showMessageDialog(window, new JScrollPane(textArea), "FULL ERROR MESSAGE NOW ON THE CLIPBOARD", JOptionPane.ERROR_MESSAGE);
         }
         catch (Interruption | ThreadDeath e)
         {
            throw e; // rethrow
         }
         catch (Throwable ommitedException) {} // just abort

         // Without continue permission every displayed error ends the application.
         exit();
      }
   }

   private static void exit()
   {
      // A registered listener replaces System.exit(-1) and receives null.
      if (exitRequestedListener == null)
         System.exit(-1);
      else
         exitRequestedListener.performed(null);
   }

   public static boolean isErrorDisplayed()
   {
      // Counts errors that reached the counter after logging, not dialogs shown, so this is true
      // after the first logged error.
      return errorCount.get() > 0;
   }
}
