/*
 * Loads a branches file and turns it into PiBranch objects keyed by id. The constructor unmarshals
 * the whole file up front. read then resolves the geodatum, converts each branch and stores the
 * results in insertion order. The lookup methods use the map and array that read fills, so read
 * must run before any of them.
 */
package nl.ixvodex.fews.pi;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import nl.ixvodex.fews.castor.pi.BranchComplexType;
import nl.ixvodex.fews.castor.pi.BranchesComplexType;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.geodatum.GeoDatum;

public class PiBranchesReader {

	private Map<String, PiBranch> map = null;
	private PiBranch[] branches = null;
	private BranchesComplexType branchesComplexType;

	public PiBranchesReader(File file) throws IOException {
		Arguments.require.notNull(file);

		this.branchesComplexType = PiCastorUtils.unmarshal(file, BranchesComplexType.class);
	}

	public PiBranchesReader(String fileName) throws IOException {
		this(new File(fileName));
	}

	public GeoDatum getGeoDatum() {
		GeoDatum datum = GeoDatum.get(branchesComplexType.getGeoDatum());
		// Unlike read, an unknown datum here trips only the assertion, and with assertions
		// disabled it returns null.
		assert datum != null;
		return datum;
	}

	public PiBranch[] read() throws IOException {

		BranchComplexType[] castorBranches = branchesComplexType.getBranch();
		// LinkedHashMap keeps file order, so both the returned array and the iterator list
		// branches as they appear in the file.
		map = new LinkedHashMap<String, PiBranch>(castorBranches.length);
		GeoDatum geoDatum = GeoDatum.get(branchesComplexType.getGeoDatum());
		if (geoDatum == null)
			throw new IOException("Unknown geodatum;" + branchesComplexType.getGeoDatum());

		for (int i = 0; i < castorBranches.length; i++) {

			PiBranch branch = PiBranch.getPiBranchFromCastor(castorBranches[i], geoDatum);
			// put returns the earlier branch when an id repeats, and that aborts the whole read.
			if (map.put(branch.getId(), branch) != null)
				throw new IOException("Duplicate branch id found\n" + branch.getId());
		}

		Collection<PiBranch> v = map.values();
		branches = PiBranch.clasz.newArrayFrom(v);

		return branches;
	}

	public PiBranch[] getArray() {
		return branches;
	}

	public PiBranch get(String id) {
		return map.get(id);
	}

	public PiBranch get(int i) {
		return branches[i];
	}

	public Iterator<PiBranch> iterator() {
		return map.values().iterator();
	}

	public int size() {
		return branches.length;
	}

	public boolean contains(PiBranch branch) {
		return map.containsKey(branch.getId());
	}

	public void close() {
	}
}
