/*
 * Holds an ini-style text file as two views kept in step: the raw trimmed lines, and parallel
 * vectors of lowercased subjects, their variable names and values. Loading reads every line and
 * then parses "[subject]" headers and "name=value" assignments into the vectors. The setters and
 * deleters change both views, so a save writes back the original lines with their comments and
 * order, edited in place. After a change, saveOnChange decides whether the file is written at once
 * or changesMade is set. readOnly blocks every change. The getters treat a missing and an empty
 * value alike.
 */
package nl.ixvodex.util.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Vector;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.Transaction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IniFile
{
    private static final Logger log = LogManager.getLogger();
    //internal data
    protected Vector<String> lines = null;

    /**
     * The three vectors are indexed together: subjects.get(i) owns variables.get(i) and
     * values.get(i), and those inner vectors are again parallel by position. Subject and variable
     * names are stored lowercased; values keep their case.
     */
    protected Vector<String> subjects = null;
    protected Vector<Vector<String>> variables = null;
    protected Vector<Vector<String>> values = null;

    protected String fileName;
    /**
     * Set when opening or reading the source fails; the ini then holds whatever lines were read,
     * possibly none.
     */
    protected boolean errorOnLoad = false;
    /**
     * When true, each change that goes through calls saveFile; otherwise changesMade is set.
     */
    protected boolean saveOnChange = false;
    private final boolean readOnly;
    /**
     * Also set when saveFile fails, so callers can see the edits did not reach the file.
     */
    protected boolean changesMade = false;

    public IniFile(File file)
    {
        this(file.getPath());
    }

    /**
     * The name is only kept as fileName for saveFile, getFile and toString. The content comes from
     * the bytes, and this instance is neither read-only nor saved on change.
     */
    public IniFile(String name, byte[] bytes)
    {
        saveOnChange=false;
        readOnly = false;
        fileName=name;
        try(LineReader r = new LineReader(new FastByteArrayInputStream(bytes, name)))
        {
            r.setSkipEmptyLines(false);
            loadFile(r);
        }
    }

    public IniFile(String filename)
    {
        this( filename, false );
    }

    public IniFile(String filename, boolean saveOnChange)
    {
        this(filename,saveOnChange,false);
    }

    public IniFile(String filename, boolean saveOnChange, boolean readOnly)
    {
        this.saveOnChange = saveOnChange;
        this.readOnly = readOnly;
        fileName = filename;
        // The file is only read when it exists. An IOException while opening sets errorOnLoad,
        // while read errors are handled inside loadFile.
        if (new File(filename).exists()) try( LineReader lineReader = FileUtils.newLineReader(new File(filename)))
        {
            lineReader.setSkipEmptyLines(false);
            loadFile(lineReader);
        } catch (IOException e) {
            errorOnLoad = true;
        }
        // A missing or unreadable file gives an empty ini instead of an error.
        if (lines == null)
        {
            lines = new Vector<>();
            subjects = new Vector();
            variables = new Vector();
            values = new Vector();
        }
    }

    /**
     * The reader's virtual file name becomes the save target. loadFile closes the reader.
     */
    public IniFile(LineReader r)
    {
        saveOnChange = false;
        readOnly = false;
        fileName = r.getVirtualFileName();
        loadFile(r);
    }

    /**
     * Public and resetting: calling it again throws away all earlier lines and parsed values. The
     * reader is closed by the try-with-resources even on failure. If a read error occurs, the
     * lines read so far are still parsed.
     */
    public void loadFile(LineReader r)
    {
        lines = new Vector<>();
        subjects = new Vector();
        variables = new Vector();
        values = new Vector();
        try(LineReader f = r)
        {
            String str;
            while ((str = f.readLine()) != null)
            {
                // Trimming lets the header and assignment checks test the line's first and last
                // characters directly; indentation is therefore not kept when saving.
                lines.addElement(str.trim()); //trim each line read
            }
        } catch (IOException e) {
            log.error("IniFile load failed: %s", e);
            errorOnLoad = true;
        }
        //parse all lines and store subjects
        parseLines();
    }

    /**
     * The current subject is the most recent header. Assignments before any header run with a null
     * subject, and addValue drops them. A header "[]" sets an empty subject, so its assignments
     * are dropped too.
     */
    private void parseLines()
    {
        String line;
        String subject = null;
        //step through all lines
        for (int i = 0; i < lines.size(); i++)
        {
            line = lines.elementAt(i);
            if (isaSubject(line))
            {
                //found a subject, store for add next assignment lines
                subject = line.substring(1, line.length() - 1);
            } else if (isAnAssignment(line))
            {
                addAssignment(subject, line);
            }
        }

    }

    private boolean addAssignment(String subject, String line)
    {
        // Splits at the first '=': "a=b=c" gives variable a and value "b=c". Both are trimmed, so
        // "a = 1" gives value "1".
        int indexEquals = line.indexOf('=');
        String variable = line.substring(0, indexEquals).trim();
        String value = line.substring(indexEquals + 1, line.length()).trim();
        // A line such as "=x" has no name and is ignored.
        if( variable.isEmpty() )
            return false;
        // updateLine is false because the line already sits in lines; only the parsed view is
        // filled.
        return addValue(subject,variable,value, false);
    }

    /**
     * Returns false only for a read-only ini. Setting a value equal to the current one returns
     * true without saving or marking changes. Otherwise the parsed view and the raw lines are both
     * updated.
     */
    public boolean setValue(String subject, String variable, String value)
    {
        if(readOnly) return false;
        if( TextUtils.equals(getValue(subject,variable),value) )
            return true;
        addValue(subject, variable, value, true);
        if(saveOnChange)
        {
            saveFile();
        } else {
            changesMade = true;
        }
        return true;
    }

    /**
     * Rejects a null or empty subject or variable. A new subject gets fresh inner vectors. A new
     * variable is appended, and an existing one has its value replaced. With updateLine, the raw
     * lines are also rewritten using the caller's casing. Example: on an empty ini,
     * ("Main","Size","3") gives subjects [main], variables [[size]], values [[3]] and lines
     * ["[Main]","Size=3"].
     */
    private boolean addValue(String subject, String variable, String value, boolean updateLine)
    {
        if( subject==null || subject.isEmpty() )
            return false;
        if( variable==null || variable.isEmpty() )
            return false;

        String lowerSubject = subject.toLowerCase();
        String lowerVariable = variable.toLowerCase(); //ignore case 

        //subject (new?)
        if (!subjects.contains(lowerSubject))
        {
            subjects.addElement(lowerSubject);
            variables.addElement(new Vector());
            values.addElement(new Vector());
        }
        //get lists for subject
        int indexSubject = subjects.indexOf(lowerSubject);
        Vector var = (Vector)variables.elementAt(indexSubject);
        Vector val = (Vector)values.elementAt(indexSubject);

        if (!var.contains(lowerVariable))
        {
            var.addElement(lowerVariable);
            val.addElement(value);
        }
        // Runs for new variables too, where it just rewrites the value it appended. During parsing
        // a repeated name in one subject lands here, so the last assignment in the file wins.
        val.setElementAt(value, var.indexOf(lowerVariable));
        if( updateLine )
            setLine(subject,variable,value);
        return true;
    }

    private static boolean isaSubject( String s )
    {
        return( s.startsWith("[") && s.endsWith("]") );
    }


    /**
     * Finds the header ignoring case, or appends one at the end. It then looks for the assignment
     * only inside that subject's block, so equal names in other subjects are untouched. A missing
     * assignment is inserted directly after the block's last assignment.
     */
    private void setLine(String subject, String variable, String value)
    {
        int ll = findSubjectLine( subject );
        if (ll==-1)  //subject not found, so put at bottom
        {
            addSubjectLine(subject);
            // The header just appended is the last line, so the block starts there and the insert
            // goes right after it.
            ll = lines.size()-1; //if new, take last object line 
        }
        //find end of subject and find the assignment
        int lend = endOfSubject( ll );
        ll = findAssignmentBetween(variable, ll, lend);
        if( ll==-1 )
        {
            //assignment does not exist, lend is at the right position
            lines.insertElementAt(variable +"="+ value, lend);
        } else {
            lines.setElementAt(variable +"="+ value, ll);
        }
    }

    /**
     * Used when deleting a variable to find its raw line from the subject header up to the end of
     * its block.
     */
    private int findAssignmentLine(String subject, String variable)
    {
        int lb = findSubjectLine( subject );
        int le = endOfSubject( lb );
        return findAssignmentBetween(variable, lb, le);
    }

    /**
     * Scans the half-open range [lb, le) and compares the text before the first '=', trimmed and
     * lowercased, with the variable. "Size = 3" therefore matches "size". Returns the first match
     * or -1.
     */
    private int findAssignmentBetween(String variable, int lb, int le)
    {
        String l;
        variable = variable.toLowerCase();
        // at subject line itself, find variable untill end of subject
        for( int i=lb; i<le; i++)
        {
            l = lines.elementAt(i).toLowerCase();
            String assignmentPrefix = variable+"=";
            // A line shorter than "variable=" cannot hold that key plus '=', so it is skipped
            // before the substring compare.
            if( l.length()<assignmentPrefix.length() )
                continue;
            if( (l.indexOf('=')==-1 ) || !l.substring(0, l.indexOf('=')).trim().equals(variable) )
                continue;
            return i; //found
        }
        return -1; //invalid, not found
    }

    private void addSubjectLine(String subject)
    {
        String l = "[" + subject + "]"; //outside scope
        lines.addElement(l);
    }

    /**
     * Compares the whole trimmed line with "[subject]" ignoring case and returns the first match,
     * or -1 when there is none.
     */
    private int findSubjectLine(String subject)
    {
        String l;
        subject = "[" + subject + "]"; //outside scope
        for( int i=0; i<lines.size(); i++)
        {
            l = lines.elementAt(i);
            if( subject.equalsIgnoreCase(l) )
                return i;
        }
        return -1; //invalid, not found
    }

    /**
     * Returns the index just past the last assignment that follows header ll and comes before the
     * next header. For lines ["[a]","x=1","; c","","[b]"], endOfSubject(0) is 2. Comments and
     * blank lines after the last assignment stay outside the block. A header with no assignments
     * gives ll+1, and an out-of-range ll gives lines.size().
     */
    private int endOfSubject(int ll)
    {
        int lend = ll + 1;
        String l;
        if( ll>=lines.size() ) return lines.size(); //invalid line
        for (int i = ll + 1; i < lines.size(); i++)
        {
            l = lines.elementAt(i);
            if (isAnAssignment(l))
                lend = i + 1; //beyond assignment
            if (isaSubject(l))
                return lend;
        }
        return lend;
    }

    //some conditions to decide what kind of line
    private static boolean isAnAssignment(String line)
    {
        // Any line with '=' counts unless it starts with ';', which marks a comment.
        return (line.indexOf('=') != -1) && !line.startsWith(";");
    }

    /**
     * Returns a copy, so changing it does not touch this ini.
     */
    public Vector<String> getLines()
    {
        return new Vector<>(lines);
    }

    //getters
    public String[] getVariables(String subject)
    {
        // Names come back lowercased in the order first seen. An unknown subject gives an empty
        // array rather than null.
        String[] var = null;
        subject = subject.toLowerCase();
        int ind = subjects.indexOf(subject);
        if (ind != -1) {
            Vector vec = (Vector)variables.elementAt(ind);
            var = new String[vec.size()];
            vec.copyInto(var);
        }
        else
            var = Clasz.strings.emptyArray();
        return var;
    }    

    /**
     * Copies through setValue, so readOnly and saveOnChange apply to each variable. The copied
     * lines use the lowercased variable names, since those are what the parsed view stores.
     */
    public void copySubject( String from, String to)
    {
        from = from.toLowerCase();
        int ind = subjects.indexOf(from);
        if (ind == -1)return;
        Vector vec = (Vector)variables.elementAt(ind);
        for( Object o : vec)
        {
            setValue(to,(String)o, getValue(from, (String)o) );
        }
    }


    public String[] getSubjects()
    {
        // Subject names are returned lowercased, in the order first seen.
        String[] sub = new String[subjects.size()];
        subjects.copyInto(sub);
        return sub;
    }

    /**
     * Lookup ignores case. A missing subject or variable gives "", the same as an empty value. A
     * null key never matches, because addValue never stores null names.
     */
    public String getValue(String subject, String variable)
    {
        if (subject != null)
        {
            subject = subject.toLowerCase();
        }
        if (variable != null)
        {
            variable = variable.toLowerCase();
        }
        String value = "";
        int ind = subjects.indexOf(subject);
        if (ind != -1)
        {
            Vector val = (Vector)values.elementAt(ind);
            Vector var = (Vector)variables.elementAt(ind);
            ind = var.indexOf(variable);
            if (ind != -1)
                value = (String)val.elementAt(ind);
            else
                value = "";
        } else
        {
            value = "";
        }

        return value;
    }

    /**
     * True only when the variable exists with an empty value. A missing variable gives false,
     * unlike getValue, which gives "" for both.
     */
    public boolean isEmptyValue(String subject, String variable)
    {
        if (subject != null)
        {
            subject = subject.toLowerCase();
        }
        if (variable != null)
        {
            variable = variable.toLowerCase();
        }
        boolean isEmpty = false;
        int ind = subjects.indexOf(subject);
        if (ind != -1)
        {
            int index=variables.elementAt(ind).indexOf(variable);
            if (index != -1) isEmpty=values.elementAt(ind).elementAt(index).isEmpty();
        }
        return isEmpty;
    }

    /**
     * Tells a missing variable apart from an empty one, which getValue cannot.
     */
    public boolean variableExists(String subject, String variable)
    {
        if (subject != null)
        {
            subject = subject.toLowerCase();
        }
        if (variable != null)
        {
            variable = variable.toLowerCase();
        }
        int ind = subjects.indexOf(subject);
        if (ind == -1) return false;
        else return variables.elementAt(ind).indexOf(variable) != -1;
    }

    /**
     * False when the subject or variable is missing or when the value is empty.
     */
    public boolean variableExistsAndNotEmpty(String subject, String variable)
    {
        if (subject != null)
        {
            subject = subject.toLowerCase();
        }
        if (variable != null)
        {
            variable = variable.toLowerCase();
        }
        int ind = subjects.indexOf( subject );
        if (ind == -1) return false;
        int i = variables.elementAt(ind).indexOf(variable);
        if (i == -1) return false;
        else return !values.elementAt(ind).get(i).isEmpty();
    }    

    public boolean subjectExists(String subject)
    {
        if (subject != null)
        {
            subject = subject.toLowerCase();
        }
        return subjects.contains(subject);
    }

    //Setting Variables
    public void setString(String subject, String variable, String value)
    {
        setValue(subject, variable, value);
    }

    //getting data
    public String getString(String subject, String variable, String defaultValue)
    {
        // A missing or empty value both give defaultValue.
        String value = getValue(subject, variable);
        if (value.compareTo("") == 0)
        {
            return defaultValue; //from parameter
        } else
        {
            return value; //from file
        }
    }

    public String getString(String subject, String variable)
    {
        // Throws a RuntimeException naming the variable, subject and fileName when the value is
        // missing or empty.
        String value = getValue(subject, variable);

        if (value.compareTo("") == 0)
            throw new RuntimeException(variable + " in " + subject + "\n"
                    + "is missing in file\n" + fileName);
        else
            return value; //from file
    }


    public void setBoolean(String subject, String variable, boolean value)
    {
        setValue(subject, variable, String.valueOf(value));
    }

    public boolean getBoolean(String subject, String variable, boolean defaultValue)
    {
        // Only "true", in any case, gives true. Any other non-empty text, such as "yes" or "1",
        // gives false, not defaultValue.
        String value = getValue(subject, variable);
        if (value.compareTo("") == 0)
        {
            return defaultValue; //from parameter
        } else
        {
            return (0 == value.compareToIgnoreCase("true")); //from file
        }
    }

    public int getInteger(String subject, String variable, int defaultValue)
    {
        // A value that does not parse also falls back to defaultValue. getInt with a default
        // throws instead: with "abc", getInteger returns the default while getInt fails.
        String value = getValue(subject, variable);
        if (value.compareTo("") == 0)
        {
            return defaultValue; //from parameter
        } else
        {
            int intValue;
            try
            {
                intValue = Integer.parseInt(value); //from file
            } catch (NumberFormatException nfe)
            {
                intValue = defaultValue; //from parameter
            }
            return intValue;
        }
    }    

    public int getInteger(String subject, String variable)
    {
        // getString already throws when the value is missing or empty. Text that does not parse as
        // an int throws a RuntimeException naming the variable and file.
        String value = getString(subject, variable);

        if (value.compareTo("") == 0)
            throw new RuntimeException(variable + " in " + subject + "\n"
                    + "is missing in file\n" + fileName);
        else
        {
            try
            {
                return Integer.parseInt(value); //from file
            } catch (NumberFormatException nfe)
            {
                throw new RuntimeException(variable + " in " + subject + "\n"
                    + "is not a valid integer in file\n" + fileName);
            }
        }
    }

    public void setDouble(String subject, String variable, double value)
    {
        setValue(subject, variable, String.valueOf(value));
    }

    public double getDouble(String subject, String variable, double defaultValue)
    {
        // Only a missing or empty value uses defaultValue. Text that does not parse still throws
        // through getDouble(subject, variable).
        String value = getValue(subject, variable);
        if (value.compareTo("") == 0)
        {
            return defaultValue; //from parameter
        } else
        {
            return getDouble(subject, variable);
        }
    }

    public double getDouble(String subject, String variable)
    {
        String value = getString(subject, variable);
        if (value.compareTo("") == 0)
            throw new RuntimeException(variable + " in " + subject + "\n"
                    + "is missing in file\n" + fileName);
        else
        {
            try
            {
                return Double.parseDouble(value); //from file
            } catch (NumberFormatException nfe)
            {
                throw new RuntimeException(variable + " in " + subject + "\n"
                    + "is not a valid double in file\n" + fileName);
            }
        }
    }

    public void setInt(String subject, String variable, int value)
    {
        setValue(subject,variable,Integer.toString(value));
    }

    public void setLong(String subject, String variable, long value)
    {
        setValue(subject,variable,Long.toString(value));
    }

    public int getInt(String subject, String variable, int defaultValue)
    {
        // Same split as getDouble: an empty value gives the default, but unparsable text throws.
        String value = getValue(subject, variable);
        if (value.compareTo("") == 0)
        {
            return defaultValue; //from parameter
        } else
        {
            return getInt(subject, variable);
        }
    }

    public int getInt(String subject, String variable)
    {
        String value = getString(subject, variable);
        if (value.compareTo("") == 0)
            throw new RuntimeException(variable + " in " + subject + "\n"
                    + "is missing in file\n" + fileName);
        else
        {
            try
            {
                return Integer.parseInt(value); //from file
            } catch (NumberFormatException nfe)
            {
                throw new RuntimeException(variable + " in " + subject + "\n"
                    + "is not a valid int in file\n" + fileName);
            }
        }
    }

    public long getLong(String subject, String variable, long defaultValue)
    {
        // An empty value gives the default, while text that does not parse as a long throws via
        // getLong(subject, variable).
        String value = getValue(subject, variable);
        if (value.compareTo("") == 0)
        {
            return defaultValue; //from parameter
        } else
        {
            return getLong(subject, variable);
        }
    }

    public long getLong(String subject, String variable)
    {
        String value = getString(subject, variable);
        if (value.compareTo("") == 0)
            throw new RuntimeException(variable + " in " + subject + "\n"
                    + "is missing in file\n" + fileName);
        else
        {
            try
            {
                return Long.parseLong(value); //from file
            } catch (NumberFormatException nfe)
            {
                throw new RuntimeException(variable + " in " + subject + "\n"
                    + "is not a valid long in file\n" + fileName);
            }
        }
    }

    /**
     * Removes the pair from the parsed view, then its raw line. A subject left with no variables
     * is removed entirely through deleteSubject. The file is then saved or marked changed. An
     * unknown subject or variable changes nothing.
     */
    public void deleteValue(String subject, String variable)
    {
        if(readOnly) return;
        if (subject != null)
        {
            subject = subject.toLowerCase();
        }
        if (variable != null)
        {
            variable = variable.toLowerCase();
        }
        //delete data
        int ind = subjects.indexOf(subject);
        if (ind == -1) return;
        Vector vals = (Vector)values.elementAt(ind);
        Vector vars = (Vector)variables.elementAt(ind);
        int i = vars.indexOf(variable);
        if (i != -1)
        {
            vals.removeElementAt(i);
            vars.removeElementAt(i);
            //remove line (for dynamic saving)
            int ll = findAssignmentLine( subject, variable );
            if( ll!= -1 )
                lines.removeElementAt(ll);
            //if last variable, also delete subject
            if( vars.isEmpty() )deleteSubject(subject);

            if(saveOnChange)
            {
                saveFile();
            } else {
                changesMade = true;
            }
        }
    }

    /**
     * Removes the parsed entry and then the raw lines from the header up to endOfSubject. Comments
     * or blank lines after the block's last assignment are left behind. With ["[a]","x=1","; c"],
     * only "[a]" and "x=1" go.
     */
    public void deleteSubject(String subject)
    {
        if(readOnly) return;
        if (subject != null)
        {
            subject = subject.toLowerCase();
        }
        int ind = subjects.indexOf(subject);
        if (ind == -1) return;
        //to end of subject
        values.removeElementAt(ind);
        variables.removeElementAt(ind);
        subjects.removeElementAt(ind);
        //line stuf
        int lb = findSubjectLine( subject );
        int le = endOfSubject( lb );
        // Each removal at lb shifts the next line up, so removing le-lb times at the same index
        // deletes the whole block.
        for( int i=lb; i<le; i++ )
        {
            lines.removeElementAt( lb );
        }

        if(saveOnChange)
        {
            saveFile();
        } else {
            changesMade = true;
        }
    }

    /** Saves the file without a byte order mark. */
    public void saveFile() {
        saveFile(false);
    }

    /**
     * Saves the file.
     * @param writeBom whether a byte order mark is written at the start of the file.
     */
    public void saveFile( boolean writeBom )
    {
        // Writes every line in default charset through a Transaction, and commit is only reached
        // after all lines are written. An IOException is logged and leaves changesMade set.
        try (Transaction t = new Transaction();
             LineWriter w = FileUtils.newLineWriter(new File(fileName), Charset.defaultCharset(), 200, t))
        {
            if (writeBom)
                w.writeBOM();
            for (int i = 0; i < lines.size(); i++)
            {
                w.writeLine((lines.elementAt(i)));
            }
            t.commit();
        } catch (IOException e) {
            log.error("IniFile save failed: %s", e);
            changesMade = true;
        }
    }

    public byte[] getBytes()
    {
        // Joins the lines with the platform line separator and encodes them with the platform
        // default charset, so no byte order mark is added.
        return TextUtils.join(lines.toArray(), System.getProperty("line.separator")).getBytes();
    }

    //File
    public File getFile(){
        return new File(fileName);
    }

    public String toString(){
        return getFile().toString();
    }

    public String getName(){
        return fileName;
    }

    public boolean isErrorOnLoad()
    {
        return this.errorOnLoad;
    }

    public boolean isChangesMade()
    {
        return this.changesMade;
    }

    public boolean isReadOnly(){return readOnly;}
}
