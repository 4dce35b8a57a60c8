/*
 * Holds four independent value lists, one per kind, each starting empty; nothing stops more than
 * one list from being filled. Getters copy a list into a new array, so changing a returned array
 * leaves the list untouched. The boolean accessors carry an underscore prefix, matching the
 * "_boolean" name the descriptor passes for the "boolean" element.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * The values of a multi-value location attribute: numbers, texts, booleans or date times.
 */
public class LocationAttributeValueChoice implements java.io.Serializable {

    private ArrayList<Double> _numberList = new ArrayList<>();
    private ArrayList<String> _booleanList = new ArrayList<>();
    private ArrayList<String> _textList = new ArrayList<>();
    private ArrayList<DateTimeComplexType> _dateTimeList = new ArrayList<>();

    public LocationAttributeValueChoice() {
        super();
    }

    public double[] getNumber() {
        // Copies one by one because the list holds boxed Double objects and toArray cannot fill a
        // double[]; an empty list gives a zero-length array.
        double[] array = new double[_numberList.size()];
        for (int i = 0; i < array.length; i++)
            array[i] = _numberList.get(i);
        return array;
    }

    public int getNumberCount() {
        return _numberList.size();
    }

    public void addNumber(double vNumber) {
        _numberList.add(vNumber);
    }

    public void setNumber(double[] array) {
        // Clears first, so the call replaces rather than appends; a null array throws
        // NullPointerException after the list has already been emptied.
        _numberList.clear();
        for (double vNumber : array)
            _numberList.add(vNumber);
    }

    public String[] get_boolean() {
        return _booleanList.toArray(new String[_booleanList.size()]);
    }

    public int get_booleanCount() {
        return _booleanList.size();
    }

    public void add_boolean(String vBoolean) {
        _booleanList.add(vBoolean);
    }

    /**
     * Inserts at the position; an index below 0 or above the current count throws
     * IndexOutOfBoundsException.
     */
    public void add_boolean(int index, String vBoolean) {
        _booleanList.add(index, vBoolean);
    }

    public String[] getText() {
        return _textList.toArray(new String[_textList.size()]);
    }

    public int getTextCount() {
        return _textList.size();
    }

    public void addText(String vText) {
        _textList.add(vText);
    }

    public void setText(String[] array) {
        _textList.clear();
        for (String vText : array)
            _textList.add(vText);
    }

    public DateTimeComplexType[] getDateTime() {
        return _dateTimeList.toArray(new DateTimeComplexType[_dateTimeList.size()]);
    }

    public int getDateTimeCount() {
        return _dateTimeList.size();
    }

    public void addDateTime(DateTimeComplexType vDateTime) {
        _dateTimeList.add(vDateTime);
    }

    public void addDateTime(int index, DateTimeComplexType vDateTime) {
        _dateTimeList.add(index, vDateTime);
    }
}
