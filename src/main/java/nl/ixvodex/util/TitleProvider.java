/*
 * Supplies an instance title; the shared NONE instance returns null from getTitle and prints as
 * NONE.
 */
package nl.ixvodex.util;

public interface TitleProvider {
    
    public final TitleProvider NONE = new TitleProvider() {
        public String getTitle() {
            return null;
        }
        public String toString() {
        	return "NONE";
        }

    };
    
    /**
     * @return the instance title
     */
    public String getTitle();
}
