/*
 * Holds every kind of modification a modifier can carry, six of them as lists and five as single
 * references. Each list starts empty and has the same accessors: a getter that copies it into a
 * new array, a count, an indexed getter that throws IndexOutOfBoundsException outside 0 to count
 * minus 1, and an add that appends. The single-valued kinds start null and their setters
 * overwrite. No method checks that only one kind is filled, so finding which kind is present takes
 * a check of each count and each reference.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * The kinds of modification a modifier holds. A writer fills one kind per modifier.
 */
public class ModifierComplexTypeChoice implements java.io.Serializable {

    /**
     * Constant-value time series modifiers in the order added;
     * getConstantValueTimeSeriesModifier() returns an empty array when none were added.
     */
    private ArrayList<ConstantValueTimeSeriesModifierComplexType> _constantValueTimeSeriesModifierList = new ArrayList<>();
    /**
     * Holds TimeSeriesModifierComplexType entries, reached through the accessors named
     * timeValueTimeSeriesModifier.
     */
    private ArrayList<TimeSeriesModifierComplexType> _timeValueTimeSeriesModifierList = new ArrayList<>();
    private ArrayList<TypicalProfileTimeSeriesModifierComplexType> _typicalProfileTimeSeriesModifierList = new ArrayList<>();
    private ArrayList<TransformationTimeSeriesModifierComplexType> _transformationTimeSeriesModifierList = new ArrayList<>();
    /**
     * The first of the single-valued kinds holds at most one quality modifier, so a second
     * setQualityTimeSeriesModifier call replaces the first instead of adding to it.
     */
    private QualityTimeSeriesModifierComplexType _qualityTimeSeriesModifier;
    private TransformationRatingCurveModifierComplexType _transformationRatingCurveModifier;
    private TableRatingCurveModifierComplexType _tableRatingCurveModifier;
    /**
     * Module parameter modifiers, for one model or for multiple models, are each held as one
     * reference, and null means that kind is absent.
     */
    private ModuleParameterModifierComplexType _moduleParameterModifier;
    private MultipleModelModuleParameterModifierComplexType _multipleModelModuleParameterModifier;
    /**
     * Only the two location attribute lists offer an add with an index, which inserts and shifts
     * later entries up. The index must lie from 0 to the count inclusive, or ArrayList throws
     * IndexOutOfBoundsException.
     */
    private ArrayList<LocationAttributeModifierComplexType> _locationAttributeModifierList = new ArrayList<>();
    private ArrayList<LocationAttributeMultiValueModifierComplexType> _locationAttributeMultiValueModifierList = new ArrayList<>();

    public ModifierComplexTypeChoice() {
        super();
    }

    public ConstantValueTimeSeriesModifierComplexType[] getConstantValueTimeSeriesModifier() {
        // toArray is handed an array of exactly the list size, so the entries are copied into it
        // and that array is returned. Changing it does not change the list, though the modifier
        // objects in it are shared.
        return _constantValueTimeSeriesModifierList.toArray(new ConstantValueTimeSeriesModifierComplexType[_constantValueTimeSeriesModifierList.size()]);
    }

    public int getConstantValueTimeSeriesModifierCount() {
        return _constantValueTimeSeriesModifierList.size();
    }

    public ConstantValueTimeSeriesModifierComplexType getConstantValueTimeSeriesModifier(int index) {
        // Returns the stored instance itself, so changes made to it are seen by this choice.
        return _constantValueTimeSeriesModifierList.get(index);
    }

    public void addConstantValueTimeSeriesModifier(ConstantValueTimeSeriesModifierComplexType vConstantValueTimeSeriesModifier) {
        // Appends even null or an instance already present, so the count rises by one on each
        // call.
        _constantValueTimeSeriesModifierList.add(vConstantValueTimeSeriesModifier);
    }

    public TimeSeriesModifierComplexType[] getTimeValueTimeSeriesModifier() {
        return _timeValueTimeSeriesModifierList.toArray(new TimeSeriesModifierComplexType[_timeValueTimeSeriesModifierList.size()]);
    }

    public int getTimeValueTimeSeriesModifierCount() {
        return _timeValueTimeSeriesModifierList.size();
    }

    public TimeSeriesModifierComplexType getTimeValueTimeSeriesModifier(int index) {
        // The index must lie from 0 to getTimeValueTimeSeriesModifierCount() minus 1; with no
        // entries, any index throws.
        return _timeValueTimeSeriesModifierList.get(index);
    }

    public void addTimeValueTimeSeriesModifier(TimeSeriesModifierComplexType vTimeValueTimeSeriesModifier) {
        _timeValueTimeSeriesModifierList.add(vTimeValueTimeSeriesModifier);
    }

    public TypicalProfileTimeSeriesModifierComplexType[] getTypicalProfileTimeSeriesModifier() {
        return _typicalProfileTimeSeriesModifierList.toArray(new TypicalProfileTimeSeriesModifierComplexType[_typicalProfileTimeSeriesModifierList.size()]);
    }

    public int getTypicalProfileTimeSeriesModifierCount() {
        return _typicalProfileTimeSeriesModifierList.size();
    }

    public TypicalProfileTimeSeriesModifierComplexType getTypicalProfileTimeSeriesModifier(int index) {
        return _typicalProfileTimeSeriesModifierList.get(index);
    }

    public void addTypicalProfileTimeSeriesModifier(TypicalProfileTimeSeriesModifierComplexType vTypicalProfileTimeSeriesModifier) {
        _typicalProfileTimeSeriesModifierList.add(vTypicalProfileTimeSeriesModifier);
    }

    public TransformationTimeSeriesModifierComplexType[] getTransformationTimeSeriesModifier() {
        return _transformationTimeSeriesModifierList.toArray(new TransformationTimeSeriesModifierComplexType[_transformationTimeSeriesModifierList.size()]);
    }

    public int getTransformationTimeSeriesModifierCount() {
        return _transformationTimeSeriesModifierList.size();
    }

    public TransformationTimeSeriesModifierComplexType getTransformationTimeSeriesModifier(int index) {
        return _transformationTimeSeriesModifierList.get(index);
    }

    public void addTransformationTimeSeriesModifier(TransformationTimeSeriesModifierComplexType vTransformationTimeSeriesModifier) {
        _transformationTimeSeriesModifierList.add(vTransformationTimeSeriesModifier);
    }

    public QualityTimeSeriesModifierComplexType getQualityTimeSeriesModifier() {
        // Null when no quality modifier was set; unlike the list kinds there is no count to check,
        // so callers test for null.
        return this._qualityTimeSeriesModifier;
    }

    public void setQualityTimeSeriesModifier(QualityTimeSeriesModifierComplexType vQualityTimeSeriesModifier) {
        // Stores the reference as given; passing null clears this kind.
        this._qualityTimeSeriesModifier = vQualityTimeSeriesModifier;
    }

    public TransformationRatingCurveModifierComplexType getTransformationRatingCurveModifier() {
        return this._transformationRatingCurveModifier;
    }

    public void setTransformationRatingCurveModifier(TransformationRatingCurveModifierComplexType vTransformationRatingCurveModifier) {
        this._transformationRatingCurveModifier = vTransformationRatingCurveModifier;
    }

    public TableRatingCurveModifierComplexType getTableRatingCurveModifier() {
        return this._tableRatingCurveModifier;
    }

    public void setTableRatingCurveModifier(TableRatingCurveModifierComplexType vTableRatingCurveModifier) {
        this._tableRatingCurveModifier = vTableRatingCurveModifier;
    }

    public ModuleParameterModifierComplexType getModuleParameterModifier() {
        return this._moduleParameterModifier;
    }

    public void setModuleParameterModifier(ModuleParameterModifierComplexType vModuleParameterModifier) {
        this._moduleParameterModifier = vModuleParameterModifier;
    }

    public MultipleModelModuleParameterModifierComplexType getMultipleModelModuleParameterModifier() {
        return this._multipleModelModuleParameterModifier;
    }

    public void setMultipleModelModuleParameterModifier(MultipleModelModuleParameterModifierComplexType vMultipleModelModuleParameterModifier) {
        this._multipleModelModuleParameterModifier = vMultipleModelModuleParameterModifier;
    }

    public LocationAttributeModifierComplexType[] getLocationAttributeModifier() {
        return _locationAttributeModifierList.toArray(new LocationAttributeModifierComplexType[_locationAttributeModifierList.size()]);
    }

    public int getLocationAttributeModifierCount() {
        return _locationAttributeModifierList.size();
    }

    public LocationAttributeModifierComplexType getLocationAttributeModifier(int index) {
        return _locationAttributeModifierList.get(index);
    }

    public void addLocationAttributeModifier(LocationAttributeModifierComplexType vLocationAttributeModifier) {
        _locationAttributeModifierList.add(vLocationAttributeModifier);
    }

    public void addLocationAttributeModifier(int index, LocationAttributeModifierComplexType vLocationAttributeModifier) {
        // Example: with entries A and B, adding C at index 1 gives A, C, B, while adding at 3
        // throws, since only 0 to 2 are valid for a list of two.
        _locationAttributeModifierList.add(index, vLocationAttributeModifier);
    }

    public LocationAttributeMultiValueModifierComplexType[] getLocationAttributeMultiValueModifier() {
        return _locationAttributeMultiValueModifierList.toArray(new LocationAttributeMultiValueModifierComplexType[_locationAttributeMultiValueModifierList.size()]);
    }

    public int getLocationAttributeMultiValueModifierCount() {
        return _locationAttributeMultiValueModifierList.size();
    }

    public LocationAttributeMultiValueModifierComplexType getLocationAttributeMultiValueModifier(int index) {
        return _locationAttributeMultiValueModifierList.get(index);
    }

    public void addLocationAttributeMultiValueModifier(LocationAttributeMultiValueModifierComplexType vLocationAttributeMultiValueModifier) {
        _locationAttributeMultiValueModifierList.add(vLocationAttributeMultiValueModifier);
    }

    public void addLocationAttributeMultiValueModifier(int index, LocationAttributeMultiValueModifierComplexType vLocationAttributeMultiValueModifier) {
        // Same insertion rule as addLocationAttributeModifier with an index: positions from 0 to
        // the current count are valid, and later entries move up by one.
        _locationAttributeMultiValueModifierList.add(index, vLocationAttributeMultiValueModifier);
    }
}
