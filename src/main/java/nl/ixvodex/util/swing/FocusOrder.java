/*
 * Supplies Swing focus traversal from a fixed component array, built from the constructor argument
 * by Clasz.components.copyOfArray; the container argument is ignored everywhere. Next and previous
 * find the current component by identity, then step around the array, wrapping at the ends, until
 * a focusable entry turns up. First, default and last scan from one end. When nothing is
 * focusable, each method falls back to the input component or to an end entry of the array.
 */
package nl.ixvodex.util.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;

import nl.ixvodex.util.Clasz;

/**
 * Focus traversal policy that walks a fixed list of components, skipping those that are not focusable.
 */
public final class FocusOrder extends FocusTraversalPolicy {
    private final Component[] order;

    public FocusOrder(final Component[] order) {
        this.order = Clasz.components.copyOfArray(order);
    }

    public Component getComponentAfter(final Container aContainer, final Component aComponent) {
        int index = 0;
        Component found = aComponent;
        // This is an identity search, and setting i to the length stops it at the first match. If
        // aComponent is absent, index stays 0, so the walk starts after the first entry.
        for (int i = 0; i < this.order.length; i++) {
            if (this.order[i] == aComponent) {
                index = i;
                i = this.order.length;
            }
        }
        // The walk takes at most length steps, so each slot is visited once and the current one
        // comes last; with 3 entries starting at index 2, the steps are 0, 1, 2. If no entry is
        // focusable, aComponent is returned unchanged.
        for (int i = 0; i < this.order.length; i++) {
            if (index == this.order.length - 1) {
                index = 0;
            } else {
                index++;
            }
            if (this.order[index].isFocusable()) {
                found = this.order[index];
                i = this.order.length;
            }
        }
        return found;
    }

    public Component getComponentBefore(final Container aContainer, final Component aComponent) {
        int index = 0;
        Component found = aComponent;
        for (int i = 0; i < this.order.length; i++) {
            if (this.order[i] == aComponent) {
                index = i;
                i = this.order.length;
            }
        }
        // This mirrors the forward walk, with index 0 wrapping to the last slot; from index 0 with
        // 3 entries the steps are 2, 1, 0.
        for (int i = 0; i < this.order.length; i++) {
            if (index == 0) {
                index = this.order.length - 1;
            } else {
                index--;
            }
            if (this.order[index].isFocusable()) {
                found = this.order[index];
                i = this.order.length;
            }
        }
        return found;
    }

    public Component getDefaultComponent(final Container aContainer) {
        // Falls back to the first entry when none is focusable, which gives the same result as
        // getFirstComponent.
        Component result = this.order[0];
        for (int i = 0; i < this.order.length ; i++){
            if (this.order[i].isFocusable()) {
                result = this.order[i];
                i = this.order.length;
            }
        }

        return result;
    }

    public Component getFirstComponent(final Container aContainer) {
        Component result = this.order[0];
        for (int i = 0; i < this.order.length ; i++){
            if (this.order[i].isFocusable()) {
                result = this.order[i];
                i = this.order.length;
            }
        }

        return result;
    }

    public Component getLastComponent(final Container aContainer) {
        // Scans from the end and falls back to the last entry when none is focusable; i = -1 ends
        // the loop at the first hit.
        Component result = this.order[this.order.length - 1];
        for (int i = this.order.length -1; i >= 0  ; i--){
            if (this.order[i].isFocusable()) {
                result = this.order[i];
                i = -1;
            }
        }
        return result;
    }
}
