/*
 * Holds the root of a longitudinal profiles document: the version, the geo datum, a time zone
 * choice and the profile series, laid out like PolygonsComplexType. ProfilesComplexTypeDescriptor
 * writes version as an attribute, then geoDatum, the time zone choice and each profile, in that
 * order.
 */
package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.types.VersionString;

/**
 * Root of a PI longitudinal profiles file: geo datum, time zone and the profile series.
 */
public class ProfilesComplexType implements java.io.Serializable {

    private VersionString _version;
    private String _geoDatum;
    private TimeZoneChoice _timeZoneChoice;
    /**
     * Only grows through addProfile; getProfile returns a fresh array in insertion order.
     */
    private ArrayList<ProfileComplexType> _profileList = new ArrayList<>();

    public ProfilesComplexType() {
        super();
    }

    public VersionString getVersion() {
        return this._version;
    }

    public void setVersion(VersionString vVersion) {
        this._version = vVersion;
    }

    public String getGeoDatum() {
        return this._geoDatum;
    }

    public void setGeoDatum(String vGeoDatum) {
        this._geoDatum = vGeoDatum;
    }

    public TimeZoneChoice getTimeZoneChoice() {
        return this._timeZoneChoice;
    }

    public void setTimeZoneChoice(TimeZoneChoice vTimeZoneChoice) {
        this._timeZoneChoice = vTimeZoneChoice;
    }

    public ProfileComplexType[] getProfile() {
        return _profileList.toArray(new ProfileComplexType[_profileList.size()]);
    }

    public void addProfile(ProfileComplexType vProfile) {
        _profileList.add(vProfile);
    }
}
