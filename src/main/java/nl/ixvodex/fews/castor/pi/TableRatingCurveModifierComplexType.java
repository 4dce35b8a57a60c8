/*
 * Collects a location id, any number of qualifier ids, a comment and an ordered list of stage
 * discharge points for one rating curve. Both lists are ArrayLists, exposed as freshly copied
 * arrays, and the points can also be read by index and count.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

/**
 * Replaces the rating curve of a location by a table of stage discharge pairs.
 */
public class TableRatingCurveModifierComplexType implements java.io.Serializable {

    private String _locationId;
    private ArrayList<String> _qualifierIdList = new ArrayList<>();
    private String _ratingCurveComment;
    private ArrayList<StageDischargeRelationComplexType> _stageDischargeList = new ArrayList<>();

    public TableRatingCurveModifierComplexType() {
        super();
    }

    public String getLocationId() {
        return this._locationId;
    }

    public void setLocationId(String vLocationId) {
        this._locationId = vLocationId;
    }

    /**
     * Returns a new array sized to the list, so changing its slots does not change the stored ids;
     * an empty list gives an empty array, never null.
     */
    public String[] getQualifierId() {
        return _qualifierIdList.toArray(new String[_qualifierIdList.size()]);
    }

    public void addQualifierId(String vQualifierId) {
        _qualifierIdList.add(vQualifierId);
    }

    /**
     * Replaces all ids. The list is emptied first, so a null array throws NullPointerException
     * after the old ids are already gone; null entries in the array are kept.
     */
    public void setQualifierId(String[] array) {
        _qualifierIdList.clear();
        for (String vQualifierId : array)
            _qualifierIdList.add(vQualifierId);
    }

    public String getRatingCurveComment() {
        return this._ratingCurveComment;
    }

    public void setRatingCurveComment(String vRatingCurveComment) {
        this._ratingCurveComment = vRatingCurveComment;
    }

    public StageDischargeRelationComplexType[] getStageDischarge() {
        return _stageDischargeList.toArray(new StageDischargeRelationComplexType[_stageDischargeList.size()]);
    }

    public int getStageDischargeCount() {
        return _stageDischargeList.size();
    }

    public StageDischargeRelationComplexType getStageDischarge(int index) {
        return _stageDischargeList.get(index);
    }

    public void addStageDischarge(StageDischargeRelationComplexType vStageDischarge) {
        _stageDischargeList.add(vStageDischarge);
    }

    /**
     * Inserts at index and shifts later points up: with [p0, p1], addStageDischarge(1, x) gives
     * [p0, x, p1]. An index equal to the count appends; a larger or negative index throws
     * IndexOutOfBoundsException.
     */
    public void addStageDischarge(int index, StageDischargeRelationComplexType vStageDischarge) {
        _stageDischargeList.add(index, vStageDischarge);
    }
}
