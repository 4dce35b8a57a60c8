/*
 * Declares a string translation that may fail with ParseException; NONE is the identity
 * translation, never throws, reports isNone true and prints as none.
 */
package nl.ixvodex.util.text;

import java.text.ParseException;

import nl.ixvodex.util.NotNone;

public interface Translator extends NotNone {
    Translator NONE = new Translator() {
        @Override
        public String translate(String value) {
            return value;
        }

        @Override
        public String toString() {
            return "none";
        }

        @Override
        public boolean isNone() {
            return true;
        }
    };

    String translate(String value) throws ParseException;
}
