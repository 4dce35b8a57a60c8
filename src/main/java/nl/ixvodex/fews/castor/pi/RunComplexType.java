package nl.ixvodex.fews.castor.pi;

import java.util.ArrayList;

import nl.ixvodex.fews.castor.pi.types.LogLevelString;
import nl.ixvodex.fews.castor.pi.types.VersionString;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

/**
 * Class RunComplexType.
 */
public class RunComplexType implements java.io.Serializable {


      //--------------------------/
     //- Class/Member Variables -/
    //--------------------------/

    /**
     * Field _version.
     */
    private VersionString _version;

    /**
     * Field _logLevel.
     */
    private LogLevelString _logLevel;

    /**
     * Field _timeZone.
     */
    private double _timeZone;

    /**
     * keeps track of state for field: _timeZone
     */
    private boolean _has_timeZone;

    /**
     * Field _startDateTime.
     */
    private DateTimeComplexType _startDateTime;

    /**
     * Field _endDateTime.
     */
    private DateTimeComplexType _endDateTime;

    /**
     * Field _time0.
     */
    private DateTimeComplexType _time0;

    /**
     * Field _lastObservationDateTime.
     */
    private DateTimeComplexType _lastObservationDateTime;

    /**
     * Field _workDir.
     */
    private String _workDir;

    /**
     * Field _inputParameterFileList.
     */
    private ArrayList _inputParameterFileList;

    /**
     * Field _inputStateDescriptionFileList.
     */
    private ArrayList _inputStateDescriptionFileList;

    /**
     * Field _inputTimeSeriesFileList.
     */
    private ArrayList _inputTimeSeriesFileList;

    /**
     * Field _inputMapStackFileList.
     */
    private ArrayList _inputMapStackFileList;

    /**
     * Field _inputNetcdfFileList.
     */
    private ArrayList _inputNetcdfFileList;

    /**
     * Field _inputLongitudinalProfilesFileList.
     */
    private ArrayList _inputLongitudinalProfilesFileList;

    /**
     * Field _outputDiagnosticFile.
     */
    private String _outputDiagnosticFile;

    /**
     * Field _outputStateDescriptionFile.
     */
    private String _outputStateDescriptionFile;

    /**
     * Field _outputTimeSeriesFileList.
     */
    private ArrayList _outputTimeSeriesFileList;

    /**
     * Field _outputMapStackFileList.
     */
    private ArrayList _outputMapStackFileList;

    /**
     * Field _outputNetcdfFileList.
     */
    private ArrayList _outputNetcdfFileList;

    /**
     * Field _outputLongitudinalProfilesFileList.
     */
    private ArrayList _outputLongitudinalProfilesFileList;

    /**
     * Field _properties.
     */
    private PropertiesComplexType _properties;


      //----------------/
     //- Constructors -/
    //----------------/

    public RunComplexType() {
        // All ten lists start empty here, so every list method can use them without a null check.
        // The scalar and complex-type fields start null, and the time zone starts at 0.0 with its
        // flag false.
        super();
        _inputParameterFileList = new ArrayList();
        _inputStateDescriptionFileList = new ArrayList();
        _inputTimeSeriesFileList = new ArrayList();
        _inputMapStackFileList = new ArrayList();
        _inputNetcdfFileList = new ArrayList();
        _inputLongitudinalProfilesFileList = new ArrayList();
        _outputTimeSeriesFileList = new ArrayList();
        _outputMapStackFileList = new ArrayList();
        _outputNetcdfFileList = new ArrayList();
        _outputLongitudinalProfilesFileList = new ArrayList();
    }


      //-----------/
     //- Methods -/
    //-----------/

    /**
     * 
     * 
     * @param vInputLongitudinalProfilesFile
     */
    public void addInputLongitudinalProfilesFile(String vInputLongitudinalProfilesFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end. Duplicates and null are kept as given, because ArrayList accepts
        // both.
        _inputLongitudinalProfilesFileList.add(vInputLongitudinalProfilesFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vInputLongitudinalProfilesFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInputLongitudinalProfilesFile(int index, String vInputLongitudinalProfilesFile)
    throws java.lang.IndexOutOfBoundsException {
        // ArrayList accepts an index from 0 to the current size inclusive; an index equal to the
        // size appends. Anything outside that range throws IndexOutOfBoundsException and leaves
        // the list unchanged. Later entries shift up by one.
        _inputLongitudinalProfilesFileList.add(index, vInputLongitudinalProfilesFile);
    }

    /**
     * 
     * 
     * @param vInputMapStackFile
     */
    public void addInputMapStackFile(String vInputMapStackFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; duplicates and null are kept.
        _inputMapStackFileList.add(vInputMapStackFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vInputMapStackFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInputMapStackFile(int index, String vInputMapStackFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to the size inclusive; later entries shift up by one.
        _inputMapStackFileList.add(index, vInputMapStackFile);
    }

    /**
     * 
     * 
     * @param vInputNetcdfFile
     */
    public void addInputNetcdfFile(String vInputNetcdfFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; duplicates and null are kept.
        _inputNetcdfFileList.add(vInputNetcdfFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vInputNetcdfFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInputNetcdfFile(int index, String vInputNetcdfFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to the size inclusive; later entries shift up by one.
        _inputNetcdfFileList.add(index, vInputNetcdfFile);
    }

    /**
     * 
     * 
     * @param vInputParameterFile
     */
    public void addInputParameterFile(String vInputParameterFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; duplicates and null are kept.
        _inputParameterFileList.add(vInputParameterFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vInputParameterFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInputParameterFile(int index, String vInputParameterFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to the size inclusive; later entries shift up by one.
        _inputParameterFileList.add(index, vInputParameterFile);
    }

    /**
     * 
     * 
     * @param vInputStateDescriptionFile
     */
    public void addInputStateDescriptionFile(String vInputStateDescriptionFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; duplicates and null are kept.
        _inputStateDescriptionFileList.add(vInputStateDescriptionFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vInputStateDescriptionFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInputStateDescriptionFile(int index, String vInputStateDescriptionFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to the size inclusive; later entries shift up by one.
        _inputStateDescriptionFileList.add(index, vInputStateDescriptionFile);
    }

    /**
     * 
     * 
     * @param vInputTimeSeriesFile
     */
    public void addInputTimeSeriesFile(String vInputTimeSeriesFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; duplicates and null are kept.
        _inputTimeSeriesFileList.add(vInputTimeSeriesFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vInputTimeSeriesFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addInputTimeSeriesFile(int index, String vInputTimeSeriesFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to the size inclusive; later entries shift up by one.
        _inputTimeSeriesFileList.add(index, vInputTimeSeriesFile);
    }

    /**
     * 
     * 
     * @param vOutputLongitudinalProfilesFile
     */
    public void addOutputLongitudinalProfilesFile(String vOutputLongitudinalProfilesFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; duplicates and null are kept.
        _outputLongitudinalProfilesFileList.add(vOutputLongitudinalProfilesFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vOutputLongitudinalProfilesFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addOutputLongitudinalProfilesFile(int index, String vOutputLongitudinalProfilesFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to the size inclusive; later entries shift up by one.
        _outputLongitudinalProfilesFileList.add(index, vOutputLongitudinalProfilesFile);
    }

    /**
     * 
     * 
     * @param vOutputMapStackFile
     */
    public void addOutputMapStackFile(String vOutputMapStackFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; duplicates and null are kept.
        _outputMapStackFileList.add(vOutputMapStackFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vOutputMapStackFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addOutputMapStackFile(int index, String vOutputMapStackFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to the size inclusive; later entries shift up by one.
        _outputMapStackFileList.add(index, vOutputMapStackFile);
    }

    /**
     * 
     * 
     * @param vOutputNetcdfFile
     */
    public void addOutputNetcdfFile(String vOutputNetcdfFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; duplicates and null are kept.
        _outputNetcdfFileList.add(vOutputNetcdfFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vOutputNetcdfFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addOutputNetcdfFile(int index, String vOutputNetcdfFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to the size inclusive; later entries shift up by one.
        _outputNetcdfFileList.add(index, vOutputNetcdfFile);
    }

    /**
     * 
     * 
     * @param vOutputTimeSeriesFile
     */
    public void addOutputTimeSeriesFile(String vOutputTimeSeriesFile)
    throws java.lang.IndexOutOfBoundsException {
        // Appends at the end; duplicates and null are kept.
        _outputTimeSeriesFileList.add(vOutputTimeSeriesFile);
    }

    /**
     * 
     * 
     * @param index
     * @param vOutputTimeSeriesFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void addOutputTimeSeriesFile(int index, String vOutputTimeSeriesFile)
    throws java.lang.IndexOutOfBoundsException {
        // Index may run from 0 to the size inclusive; later entries shift up by one.
        _outputTimeSeriesFileList.add(index, vOutputTimeSeriesFile);
    }

    public void clearInputLongitudinalProfilesFile() {
        // Empties the list in place. Arrays returned earlier by the array getter are separate
        // copies and keep their entries.
        _inputLongitudinalProfilesFileList.clear();
    }

    public void clearInputMapStackFile() {
        _inputMapStackFileList.clear();
    }

    public void clearInputNetcdfFile() {
        _inputNetcdfFileList.clear();
    }

    public void clearInputParameterFile() {
        _inputParameterFileList.clear();
    }

    public void clearInputStateDescriptionFile() {
        _inputStateDescriptionFileList.clear();
    }

    public void clearInputTimeSeriesFile() {
        _inputTimeSeriesFileList.clear();
    }

    public void clearOutputLongitudinalProfilesFile() {
        _outputLongitudinalProfilesFileList.clear();
    }

    public void clearOutputMapStackFile() {
        _outputMapStackFileList.clear();
    }

    public void clearOutputNetcdfFile() {
        _outputNetcdfFileList.clear();
    }

    public void clearOutputTimeSeriesFile() {
        _outputTimeSeriesFileList.clear();
    }

    /**
     * Method enumerateInputLongitudinalProfilesFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateInputLongitudinalProfilesFile() {
        // The enumeration walks the live list through its iterator rather than a copy. Adding,
        // removing or clearing entries while it is in use makes ArrayList's fail-fast iterator
        // throw ConcurrentModificationException on a later step.
        return new org.exolab.castor.util.IteratorEnumeration(_inputLongitudinalProfilesFileList.iterator());
    }

    /**
     * Method enumerateInputMapStackFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateInputMapStackFile() {
        // Backed by the live list, so the list must not change structurally while this is being
        // walked.
        return new org.exolab.castor.util.IteratorEnumeration(_inputMapStackFileList.iterator());
    }

    /**
     * Method enumerateInputNetcdfFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateInputNetcdfFile() {
        // Backed by the live list, so the list must not change structurally while this is being
        // walked.
        return new org.exolab.castor.util.IteratorEnumeration(_inputNetcdfFileList.iterator());
    }

    /**
     * Method enumerateInputParameterFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateInputParameterFile() {
        // Backed by the live list, so the list must not change structurally while this is being
        // walked.
        return new org.exolab.castor.util.IteratorEnumeration(_inputParameterFileList.iterator());
    }

    /**
     * Method enumerateInputStateDescriptionFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateInputStateDescriptionFile() {
        // Backed by the live list, so the list must not change structurally while this is being
        // walked.
        return new org.exolab.castor.util.IteratorEnumeration(_inputStateDescriptionFileList.iterator());
    }

    /**
     * Method enumerateInputTimeSeriesFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateInputTimeSeriesFile() {
        // Backed by the live list, so the list must not change structurally while this is being
        // walked.
        return new org.exolab.castor.util.IteratorEnumeration(_inputTimeSeriesFileList.iterator());
    }

    /**
     * Method enumerateOutputLongitudinalProfilesFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateOutputLongitudinalProfilesFile() {
        // Backed by the live list, so the list must not change structurally while this is being
        // walked.
        return new org.exolab.castor.util.IteratorEnumeration(_outputLongitudinalProfilesFileList.iterator());
    }

    /**
     * Method enumerateOutputMapStackFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateOutputMapStackFile() {
        // Backed by the live list, so the list must not change structurally while this is being
        // walked.
        return new org.exolab.castor.util.IteratorEnumeration(_outputMapStackFileList.iterator());
    }

    /**
     * Method enumerateOutputNetcdfFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateOutputNetcdfFile() {
        // Backed by the live list, so the list must not change structurally while this is being
        // walked.
        return new org.exolab.castor.util.IteratorEnumeration(_outputNetcdfFileList.iterator());
    }

    /**
     * Method enumerateOutputTimeSeriesFile.
     * 
     * @return Enumeration
     */
    public java.util.Enumeration enumerateOutputTimeSeriesFile() {
        // Backed by the live list, so the list must not change structurally while this is being
        // walked.
        return new org.exolab.castor.util.IteratorEnumeration(_outputTimeSeriesFileList.iterator());
    }

    /**
     * Returns the value of field 'endDateTime'.
     * 
     * @return DateTimeComplexType
     */
    public DateTimeComplexType getEndDateTime() {
        return this._endDateTime;
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getInputLongitudinalProfilesFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputLongitudinalProfilesFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        // The cast holds because every method that puts entries into this list takes a String. A
        // null entry comes back as null.
        return (String) _inputLongitudinalProfilesFileList.get(index);
    }

    /**
     * Method getInputLongitudinalProfilesFile.Returns the contents
     * of the collection in an Array.
     * 
     * @return String[]
     */
    public String[] getInputLongitudinalProfilesFile() {
        int size = _inputLongitudinalProfilesFileList.size();
        // A fresh array is built on each call, so writing into the result never changes the list.
        // An empty list yields a zero-length array, not null.
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _inputLongitudinalProfilesFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getInputLongitudinalProfilesFileCount.
     * 
     * @return int
     */
    public int getInputLongitudinalProfilesFileCount() {
        return _inputLongitudinalProfilesFileList.size();
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getInputMapStackFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputMapStackFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (String) _inputMapStackFileList.get(index);
    }

    /**
     * Method getInputMapStackFile.Returns the contents of the
     * collection in an Array.  
     * 
     * @return String[]
     */
    public String[] getInputMapStackFile() {
        int size = _inputMapStackFileList.size();
        // A fresh copy on each call. Edits to it do not reach the list, and an empty list gives a
        // zero-length array.
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _inputMapStackFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getInputMapStackFileCount.
     * 
     * @return int
     */
    public int getInputMapStackFileCount() {
        return _inputMapStackFileList.size();
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getInputNetcdfFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputNetcdfFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (String) _inputNetcdfFileList.get(index);
    }

    /**
     * Method getInputNetcdfFile.Returns the contents of the
     * collection in an Array.  
     * 
     * @return String[]
     */
    public String[] getInputNetcdfFile() {
        int size = _inputNetcdfFileList.size();
        // A fresh copy on each call. Edits to it do not reach the list, and an empty list gives a
        // zero-length array.
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _inputNetcdfFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getInputNetcdfFileCount.
     * 
     * @return int
     */
    public int getInputNetcdfFileCount() {
        return _inputNetcdfFileList.size();
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getInputParameterFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputParameterFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (String) _inputParameterFileList.get(index);
    }

    /**
     * Method getInputParameterFile.Returns the contents of the
     * collection in an Array.  
     * 
     * @return String[]
     */
    public String[] getInputParameterFile() {
        int size = _inputParameterFileList.size();
        // A fresh copy on each call. Edits to it do not reach the list, and an empty list gives a
        // zero-length array.
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _inputParameterFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getInputParameterFileCount.
     * 
     * @return int
     */
    public int getInputParameterFileCount() {
        return _inputParameterFileList.size();
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getInputStateDescriptionFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputStateDescriptionFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (String) _inputStateDescriptionFileList.get(index);
    }

    /**
     * Method getInputStateDescriptionFile.Returns the contents of
     * the collection in an Array.  
     * 
     * @return String[]
     */
    public String[] getInputStateDescriptionFile() {
        int size = _inputStateDescriptionFileList.size();
        // A fresh copy on each call. Edits to it do not reach the list, and an empty list gives a
        // zero-length array.
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _inputStateDescriptionFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getInputStateDescriptionFileCount.
     * 
     * @return int
     */
    public int getInputStateDescriptionFileCount() {
        return _inputStateDescriptionFileList.size();
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getInputTimeSeriesFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputTimeSeriesFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (String) _inputTimeSeriesFileList.get(index);
    }

    /**
     * Method getInputTimeSeriesFile.Returns the contents of the
     * collection in an Array.  
     * 
     * @return String[]
     */
    public String[] getInputTimeSeriesFile() {
        int size = _inputTimeSeriesFileList.size();
        // A fresh copy on each call. Edits to it do not reach the list, and an empty list gives a
        // zero-length array.
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _inputTimeSeriesFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getInputTimeSeriesFileCount.
     * 
     * @return int
     */
    public int getInputTimeSeriesFileCount() {
        return _inputTimeSeriesFileList.size();
    }

    /**
     * Returns the value of field 'lastObservationDateTime'.
     * 
     * @return DateTimeComplexType
     */
    public DateTimeComplexType getLastObservationDateTime() {
        return this._lastObservationDateTime;
    }

    /**
     * Returns the value of field 'logLevel'.
     * 
     * @return LogLevelString
     */
    public LogLevelString getLogLevel() {
        return this._logLevel;
    }

    /**
     * Returns the value of field 'outputDiagnosticFile'.
     * 
     * @return String
     */
    public String getOutputDiagnosticFile() {
        return this._outputDiagnosticFile;
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getOutputLongitudinalProfilesFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _outputLongitudinalProfilesFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (String) _outputLongitudinalProfilesFileList.get(index);
    }

    /**
     * Method getOutputLongitudinalProfilesFile.Returns the
     * contents of the collection in an Array.  
     * 
     * @return String[]
     */
    public String[] getOutputLongitudinalProfilesFile() {
        int size = _outputLongitudinalProfilesFileList.size();
        // A fresh copy on each call. Edits to it do not reach the list, and an empty list gives a
        // zero-length array.
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _outputLongitudinalProfilesFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getOutputLongitudinalProfilesFileCount.
     * 
     * @return int
     */
    public int getOutputLongitudinalProfilesFileCount() {
        return _outputLongitudinalProfilesFileList.size();
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getOutputMapStackFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _outputMapStackFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (String) _outputMapStackFileList.get(index);
    }

    /**
     * Method getOutputMapStackFile.Returns the contents of the
     * collection in an Array.  
     * 
     * @return String[]
     */
    public String[] getOutputMapStackFile() {
        int size = _outputMapStackFileList.size();
        // A fresh copy on each call. Edits to it do not reach the list, and an empty list gives a
        // zero-length array.
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _outputMapStackFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getOutputMapStackFileCount.
     * 
     * @return int
     */
    public int getOutputMapStackFileCount() {
        return _outputMapStackFileList.size();
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getOutputNetcdfFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _outputNetcdfFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (String) _outputNetcdfFileList.get(index);
    }

    /**
     * Method getOutputNetcdfFile.Returns the contents of the
     * collection in an Array.  
     * 
     * @return String[]
     */
    public String[] getOutputNetcdfFile() {
        int size = _outputNetcdfFileList.size();
        // A fresh copy on each call. Edits to it do not reach the list, and an empty list gives a
        // zero-length array.
        String[] mArray = new String[size];
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _outputNetcdfFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getOutputNetcdfFileCount.
     * 
     * @return int
     */
    public int getOutputNetcdfFileCount() {
        return _outputNetcdfFileList.size();
    }

    /**
     * Returns the value of field 'outputStateDescriptionFile'.
     * 
     * @return String
     */
    public String getOutputStateDescriptionFile() {
        return this._outputStateDescriptionFile;
    }

    /**
     * 
     * 
     * @param index
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     * @return String
     */
    public String getOutputTimeSeriesFile(int index)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _outputTimeSeriesFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        
        return (String) _outputTimeSeriesFileList.get(index);
    }

    /**
     * Method getOutputTimeSeriesFile.Returns the contents of the
     * collection in an Array.  
     * 
     * @return String[]
     */
    public String[] getOutputTimeSeriesFile() {
        int size = _outputTimeSeriesFileList.size();
        String[] mArray = new String[size];
        // A fresh copy on each call. Edits to it do not reach the list, and an empty list gives a
        // zero-length array.
        for (int index = 0; index < size; index++) {
            mArray[index] = (String) _outputTimeSeriesFileList.get(index);
        }
        return mArray;
    }

    /**
     * Method getOutputTimeSeriesFileCount.
     * 
     * @return int
     */
    public int getOutputTimeSeriesFileCount() {
        return _outputTimeSeriesFileList.size();
    }

    /**
     * Returns the value of field 'properties'.
     * 
     * @return PropertiesComplexType
     */
    public PropertiesComplexType getProperties() {
        return this._properties;
    }

    /**
     * Returns the value of field 'startDateTime'.
     * 
     * @return DateTimeComplexType
     */
    public DateTimeComplexType getStartDateTime() {
        return this._startDateTime;
    }

    /**
     * Returns the value of field 'time0'.
     * 
     * @return DateTimeComplexType
     */
    public DateTimeComplexType getTime0() {
        return this._time0;
    }

    /**
     * Returns the value of field 'timeZone'.
     * 
     * @return double
     */
    public double getTimeZone() {
        // Returns 0.0 when no value was ever set; hasTimeZone tells that case apart from a real
        // zero.
        return this._timeZone;
    }

    /**
     * Returns the value of field 'version'.
     * 
     * @return VersionString
     */
    public VersionString getVersion() {
        return this._version;
    }

    /**
     * Returns the value of field 'workDir'.
     * 
     * @return String
     */
    public String getWorkDir() {
        return this._workDir;
    }

    /**
     * Method hasTimeZone.
     * 
     * @return true if the field 'timeZone' has been set
     */
    public boolean hasTimeZone() {
        // Check this before trusting getTimeZone, because an unset field still reads as 0.0.
        return this._has_timeZone;
    }

    /**
     * Method isValid.
     * 
     * @return true if this object is valid according to the schema
     */
    public boolean isValid() {
        try {
            // Runs the same check as validate, so this returns true exactly when validate would
            // not throw a ValidationException.
            validate();
        } catch (org.exolab.castor.xml.ValidationException vex) {
            // Only ValidationException becomes false here. Any other exception thrown by validate
            // reaches the caller unchanged.
            return false;
        }
        return true;
    }

    /**
     * 
     * 
     * @param out
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void marshal(java.io.Writer out)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Nothing is caught here, so exceptions from Castor reach the caller as declared.
        Marshaller.marshal(this, out);
    }

    /**
     * 
     * 
     * @param handler
     * @throws java.io.IOException if an IOException occurs during
     * marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     */
    public void marshal(org.xml.sax.ContentHandler handler)
    throws java.io.IOException, org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Same as the writer form, but events go to the SAX handler instead of text output.
        Marshaller.marshal(this, handler);
    }

    /**
     * 
     * 
     * @param vInputLongitudinalProfilesFile
     */
    public boolean removeInputLongitudinalProfilesFile(String vInputLongitudinalProfilesFile) {
        // Removes only the first entry equal to the argument, compared with equals, so further
        // duplicates stay. If nothing matches, it returns false and leaves the list alone. Passing
        // null removes the first null entry, if any.
        boolean removed = _inputLongitudinalProfilesFileList.remove(vInputLongitudinalProfilesFile);
        return removed;
    }

    /**
     * 
     * 
     * @param vInputMapStackFile
     */
    public boolean removeInputMapStackFile(String vInputMapStackFile) {
        // Only the first matching entry goes. Returns false when none matches.
        boolean removed = _inputMapStackFileList.remove(vInputMapStackFile);
        return removed;
    }

    /**
     * 
     * 
     * @param vInputNetcdfFile
     */
    public boolean removeInputNetcdfFile(String vInputNetcdfFile) {
        // Only the first matching entry goes. Returns false when none matches.
        boolean removed = _inputNetcdfFileList.remove(vInputNetcdfFile);
        return removed;
    }

    /**
     * 
     * 
     * @param vInputParameterFile
     */
    public boolean removeInputParameterFile(String vInputParameterFile) {
        // Only the first matching entry goes. Returns false when none matches.
        boolean removed = _inputParameterFileList.remove(vInputParameterFile);
        return removed;
    }

    /**
     * 
     * 
     * @param vInputStateDescriptionFile
     */
    public boolean removeInputStateDescriptionFile(String vInputStateDescriptionFile) {
        // Only the first matching entry goes. Returns false when none matches.
        boolean removed = _inputStateDescriptionFileList.remove(vInputStateDescriptionFile);
        return removed;
    }

    /**
     * 
     * 
     * @param vInputTimeSeriesFile
     */
    public boolean removeInputTimeSeriesFile(String vInputTimeSeriesFile) {
        // Only the first matching entry goes. Returns false when none matches.
        boolean removed = _inputTimeSeriesFileList.remove(vInputTimeSeriesFile);
        return removed;
    }

    /**
     * 
     * 
     * @param vOutputLongitudinalProfilesFile
     */
    public boolean removeOutputLongitudinalProfilesFile(String vOutputLongitudinalProfilesFile) {
        // Only the first matching entry goes. Returns false when none matches.
        boolean removed = _outputLongitudinalProfilesFileList.remove(vOutputLongitudinalProfilesFile);
        return removed;
    }

    /**
     * 
     * 
     * @param vOutputMapStackFile
     */
    public boolean removeOutputMapStackFile(String vOutputMapStackFile) {
        // Only the first matching entry goes. Returns false when none matches.
        boolean removed = _outputMapStackFileList.remove(vOutputMapStackFile);
        return removed;
    }

    /**
     * 
     * 
     * @param vOutputNetcdfFile
     */
    public boolean removeOutputNetcdfFile(String vOutputNetcdfFile) {
        // Only the first matching entry goes. Returns false when none matches.
        boolean removed = _outputNetcdfFileList.remove(vOutputNetcdfFile);
        return removed;
    }

    /**
     * 
     * 
     * @param vOutputTimeSeriesFile
     */
    public boolean removeOutputTimeSeriesFile(String vOutputTimeSeriesFile) {
        // Only the first matching entry goes. Returns false when none matches.
        boolean removed = _outputTimeSeriesFileList.remove(vOutputTimeSeriesFile);
        return removed;
    }

    /**
     * Sets the value of field 'endDateTime'.
     * 
     * @param endDateTime the value of field 'endDateTime'.
     */
    public void setEndDateTime(DateTimeComplexType endDateTime) {
        // Stores the reference as given, so later changes to the passed object show through this
        // field. Null is accepted and clears it.
        this._endDateTime = endDateTime;
    }

    /**
     * 
     * 
     * @param index
     * @param vInputLongitudinalProfilesFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setInputLongitudinalProfilesFile(int index, String vInputLongitudinalProfilesFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputLongitudinalProfilesFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces the entry in place. The list size and the positions of other entries do not
        // change.
        _inputLongitudinalProfilesFileList.set(index, vInputLongitudinalProfilesFile);
    }

    /**
     * 
     * 
     * @param inputLongitudinalProfilesFileArray
     */
    public void setInputLongitudinalProfilesFile(String[] inputLongitudinalProfilesFileArray) {
        //-- copy array
        _inputLongitudinalProfilesFileList.clear();
        // The list is emptied before the copy starts, so a null array leaves the list empty and
        // then throws NullPointerException when its length is read. A zero-length array just
        // clears the list.
        for (int i = 0; i < inputLongitudinalProfilesFileArray.length; i++) {
            // Entries are copied one by one, so the caller's array and this list are independent
            // afterwards. Order, duplicates and null entries are kept as given.
            _inputLongitudinalProfilesFileList.add(inputLongitudinalProfilesFileArray[i]);
        }
    }

    /**
     * 
     * 
     * @param index
     * @param vInputMapStackFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setInputMapStackFile(int index, String vInputMapStackFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputMapStackFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place; size and the other positions stay the same.
        _inputMapStackFileList.set(index, vInputMapStackFile);
    }

    /**
     * 
     * 
     * @param inputMapStackFileArray
     */
    public void setInputMapStackFile(String[] inputMapStackFileArray) {
        //-- copy array
        _inputMapStackFileList.clear();
        // Same clear-then-copy order: a null array empties the list before the
        // NullPointerException.
        for (int i = 0; i < inputMapStackFileArray.length; i++) {
            _inputMapStackFileList.add(inputMapStackFileArray[i]);
        }
    }

    /**
     * 
     * 
     * @param index
     * @param vInputNetcdfFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setInputNetcdfFile(int index, String vInputNetcdfFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputNetcdfFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place; size and the other positions stay the same.
        _inputNetcdfFileList.set(index, vInputNetcdfFile);
    }

    /**
     * 
     * 
     * @param inputNetcdfFileArray
     */
    public void setInputNetcdfFile(String[] inputNetcdfFileArray) {
        //-- copy array
        _inputNetcdfFileList.clear();
        // Clears first, then copies. A null array leaves the list empty and throws.
        for (int i = 0; i < inputNetcdfFileArray.length; i++) {
            _inputNetcdfFileList.add(inputNetcdfFileArray[i]);
        }
    }

    /**
     * 
     * 
     * @param index
     * @param vInputParameterFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setInputParameterFile(int index, String vInputParameterFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputParameterFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place; size and the other positions stay the same.
        _inputParameterFileList.set(index, vInputParameterFile);
    }

    /**
     * 
     * 
     * @param inputParameterFileArray
     */
    public void setInputParameterFile(String[] inputParameterFileArray) {
        //-- copy array
        _inputParameterFileList.clear();
        // Clears first, then copies in array order. A null array leaves the list empty and throws.
        for (int i = 0; i < inputParameterFileArray.length; i++) {
            _inputParameterFileList.add(inputParameterFileArray[i]);
        }
    }

    /**
     * 
     * 
     * @param index
     * @param vInputStateDescriptionFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setInputStateDescriptionFile(int index, String vInputStateDescriptionFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputStateDescriptionFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place; size and the other positions stay the same.
        _inputStateDescriptionFileList.set(index, vInputStateDescriptionFile);
    }

    /**
     * 
     * 
     * @param inputStateDescriptionFileArray
     */
    public void setInputStateDescriptionFile(String[] inputStateDescriptionFileArray) {
        //-- copy array
        _inputStateDescriptionFileList.clear();
        // Clears first, then copies. A null array leaves the list empty and throws.
        for (int i = 0; i < inputStateDescriptionFileArray.length; i++) {
            _inputStateDescriptionFileList.add(inputStateDescriptionFileArray[i]);
        }
    }

    /**
     * 
     * 
     * @param index
     * @param vInputTimeSeriesFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setInputTimeSeriesFile(int index, String vInputTimeSeriesFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _inputTimeSeriesFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place; size and the other positions stay the same.
        _inputTimeSeriesFileList.set(index, vInputTimeSeriesFile);
    }

    /**
     * 
     * 
     * @param inputTimeSeriesFileArray
     */
    public void setInputTimeSeriesFile(String[] inputTimeSeriesFileArray) {
        //-- copy array
        _inputTimeSeriesFileList.clear();
        // Clears first, then copies. A null array leaves the list empty and throws.
        for (int i = 0; i < inputTimeSeriesFileArray.length; i++) {
            _inputTimeSeriesFileList.add(inputTimeSeriesFileArray[i]);
        }
    }

    /**
     * Sets the value of field 'lastObservationDateTime'.
     * 
     * @param lastObservationDateTime the value of field
     * 'lastObservationDateTime'.
     */
    public void setLastObservationDateTime(DateTimeComplexType lastObservationDateTime) {
        // Keeps the caller's reference, not a copy; null clears the field.
        this._lastObservationDateTime = lastObservationDateTime;
    }

    /**
     * Sets the value of field 'logLevel'.
     * 
     * @param logLevel the value of field 'logLevel'.
     */
    public void setLogLevel(LogLevelString logLevel) {
        this._logLevel = logLevel;
    }

    /**
     * Sets the value of field 'outputDiagnosticFile'.
     * 
     * @param outputDiagnosticFile the value of field
     * 'outputDiagnosticFile'.
     */
    public void setOutputDiagnosticFile(String outputDiagnosticFile) {
        this._outputDiagnosticFile = outputDiagnosticFile;
    }

    /**
     * 
     * 
     * @param index
     * @param vOutputLongitudinalProfilesFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setOutputLongitudinalProfilesFile(int index, String vOutputLongitudinalProfilesFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _outputLongitudinalProfilesFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place; size and the other positions stay the same.
        _outputLongitudinalProfilesFileList.set(index, vOutputLongitudinalProfilesFile);
    }

    /**
     * 
     * 
     * @param outputLongitudinalProfilesFileArray
     */
    public void setOutputLongitudinalProfilesFile(String[] outputLongitudinalProfilesFileArray) {
        //-- copy array
        _outputLongitudinalProfilesFileList.clear();
        // Clears first, then copies. A null array leaves the list empty and throws.
        for (int i = 0; i < outputLongitudinalProfilesFileArray.length; i++) {
            _outputLongitudinalProfilesFileList.add(outputLongitudinalProfilesFileArray[i]);
        }
    }

    /**
     * 
     * 
     * @param index
     * @param vOutputMapStackFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setOutputMapStackFile(int index, String vOutputMapStackFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _outputMapStackFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place; size and the other positions stay the same.
        _outputMapStackFileList.set(index, vOutputMapStackFile);
    }

    /**
     * 
     * 
     * @param outputMapStackFileArray
     */
    public void setOutputMapStackFile(String[] outputMapStackFileArray) {
        //-- copy array
        _outputMapStackFileList.clear();
        // Clears first, then copies. A null array leaves the list empty and throws.
        for (int i = 0; i < outputMapStackFileArray.length; i++) {
            _outputMapStackFileList.add(outputMapStackFileArray[i]);
        }
    }

    /**
     * 
     * 
     * @param index
     * @param vOutputNetcdfFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setOutputNetcdfFile(int index, String vOutputNetcdfFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _outputNetcdfFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place; size and the other positions stay the same.
        _outputNetcdfFileList.set(index, vOutputNetcdfFile);
    }

    /**
     * 
     * 
     * @param outputNetcdfFileArray
     */
    public void setOutputNetcdfFile(String[] outputNetcdfFileArray) {
        //-- copy array
        _outputNetcdfFileList.clear();
        // Clears first, then copies. A null array leaves the list empty and throws.
        for (int i = 0; i < outputNetcdfFileArray.length; i++) {
            _outputNetcdfFileList.add(outputNetcdfFileArray[i]);
        }
    }

    /**
     * Sets the value of field 'outputStateDescriptionFile'.
     * 
     * @param outputStateDescriptionFile the value of field
     * 'outputStateDescriptionFile'.
     */
    public void setOutputStateDescriptionFile(String outputStateDescriptionFile) {
        this._outputStateDescriptionFile = outputStateDescriptionFile;
    }

    /**
     * 
     * 
     * @param index
     * @param vOutputTimeSeriesFile
     * @throws java.lang.IndexOutOfBoundsException if the index
     * given is outside the bounds of the collection
     */
    public void setOutputTimeSeriesFile(int index, String vOutputTimeSeriesFile)
    throws java.lang.IndexOutOfBoundsException {
        //-- check bounds for index
        if ((index < 0) || (index > _outputTimeSeriesFileList.size())) {
            throw new IndexOutOfBoundsException();
        }
        // Replaces in place; size and the other positions stay the same.
        _outputTimeSeriesFileList.set(index, vOutputTimeSeriesFile);
    }

    /**
     * 
     * 
     * @param outputTimeSeriesFileArray
     */
    public void setOutputTimeSeriesFile(String[] outputTimeSeriesFileArray) {
        //-- copy array
        _outputTimeSeriesFileList.clear();
        // Clears first, then copies. A null array leaves the list empty and throws.
        for (int i = 0; i < outputTimeSeriesFileArray.length; i++) {
            _outputTimeSeriesFileList.add(outputTimeSeriesFileArray[i]);
        }
    }

    /**
     * Sets the value of field 'properties'.
     * 
     * @param properties the value of field 'properties'.
     */
    public void setProperties(PropertiesComplexType properties) {
        // Keeps the caller's reference, not a copy; null clears the field.
        this._properties = properties;
    }

    /**
     * Sets the value of field 'startDateTime'.
     * 
     * @param startDateTime the value of field 'startDateTime'.
     */
    public void setStartDateTime(DateTimeComplexType startDateTime) {
        // Keeps the caller's reference, not a copy; null clears the field.
        this._startDateTime = startDateTime;
    }

    /**
     * Sets the value of field 'time0'.
     * 
     * @param time0 the value of field 'time0'.
     */
    public void setTime0(DateTimeComplexType time0) {
        // Keeps the caller's reference, not a copy; null clears the field.
        this._time0 = time0;
    }

    /**
     * Sets the value of field 'timeZone'.
     * 
     * @param timeZone the value of field 'timeZone'.
     */
    public void setTimeZone(double timeZone) {
        // Setting the flag together with the value lets callers tell an explicit offset of 0.0
        // from one never given, since a double field cannot be null and starts at 0.0.
        this._timeZone = timeZone;
        // No method in this class resets this flag, so once any value is set, hasTimeZone stays
        // true for the life of the object.
        this._has_timeZone = true;
    }

    /**
     * Sets the value of field 'version'.
     * 
     * @param version the value of field 'version'.
     */
    public void setVersion(VersionString version) {
        this._version = version;
    }

    /**
     * Sets the value of field 'workDir'.
     * 
     * @param workDir the value of field 'workDir'.
     */
    public void setWorkDir(String workDir) {
        this._workDir = workDir;
    }

    /**
     * Method unmarshalRunComplexType.
     * 
     * @param reader
     * @throws org.exolab.castor.xml.MarshalException if object is
     * null or if any SAXException is thrown during marshaling
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     * @return the unmarshaled RunComplexType
     */
    public static RunComplexType unmarshalRunComplexType(java.io.Reader reader)
    throws org.exolab.castor.xml.MarshalException, org.exolab.castor.xml.ValidationException {
        // Builds a new instance from the XML read. The cast matches the class handed to Castor.
        return (RunComplexType) Unmarshaller.unmarshal(RunComplexType.class, reader);
    }

    /**
     * 
     * 
     * @throws org.exolab.castor.xml.ValidationException if this
     * object is an invalid instance according to the schema
     */
    public void validate()
    throws org.exolab.castor.xml.ValidationException {
        // A new Validator is made on each call, so no state carries over between checks.
        org.exolab.castor.xml.Validator validator = new org.exolab.castor.xml.Validator();
        validator.validate(this);
    }

}
