/*
 * Supplies tooltip text; the shared NONE instance returns a null tooltip, prints as NONE and
 * answers true to isNone.
 */
package nl.ixvodex.util;

public interface ToolTipProvider extends NotNone {
    public final ToolTipProvider NONE = new ToolTipProvider() {
        public String getToolTip() {
            return null;
        }
        public String toString() {
        	return "NONE";
        }
        @Override
        public boolean isNone() {
        	return true;
        }

    };

    public String getToolTip();
    
}
