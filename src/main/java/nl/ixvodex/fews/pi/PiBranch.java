/*
 * Builds and holds one branch of a network: a named stretch with a start and end chainage, an
 * ordered set of chainage points, and optional up and down node ids. getPiBranchFromCastor turns
 * an unmarshalled branch element into a PiBranch. It fills in defaults and checks that each point
 * lies within the chainage range, and then the constructor applies its own argument checks. The
 * node ids are the only mutable state, and their setters clear the cached toString text so the
 * next call rebuilds it.
 */
package nl.ixvodex.fews.pi;

import java.io.IOException;

import nl.ixvodex.fews.castor.pi.BranchComplexType;
import nl.ixvodex.fews.castor.pi.NodePointComplexType;
import nl.ixvodex.util.Arguments;
import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ObjectUtils;
import nl.ixvodex.util.geodatum.GeoDatum;

public class PiBranch
{

	public final static Clasz<PiBranch> clasz = Clasz.get(PiBranch.class);

	public static PiBranch getPiBranchFromCastor(BranchComplexType castor, GeoDatum geoDatum) throws IOException
	{
		if (castor == null)
			throw new NullPointerException("argument castor");

		// id
		String id = castor.getBranchId();

		// name
		String name = castor.getBranchName();
		// A missing or blank name falls back to the id, so a branch with id "B7" and no name gets
		// the name "B7".
		if (name == null || name.trim().isEmpty())
			name = id;

		// start chainage
		double startChainage = Double.NaN;
		// An absent chainage stays NaN, and that NaN is then passed to the constructor's notNaN
		// requirement.
		if (castor.hasStartChainage())
			startChainage = castor.getStartChainage();

		// end chainage
		double endChainage = Double.NaN;
		if (castor.hasEndChainage())
			endChainage = castor.getEndChainage();

		// points - each point must lie within the chainage range
		NodePointComplexType[] castorPts = castor.getPt();
		PiBranchPoint[] pts = new PiBranchPoint[castorPts.length];
		for (int j = 0; j < castorPts.length; j++)
		{
			pts[j] = PiBranchPoint.creatFromCastor(castorPts[j], geoDatum);
			final double pc = pts[j].getChainage();
			// Comparisons with NaN are false, so no point fails here when a bound is missing. With
			// start 0, end 100 and the second point at 120, this throws and reports point 2,
			// because j + 1 is 1-based.
			if (pc < startChainage || pc > endChainage)
			{
				throw new IOException("Point lies outside PiBranch chainage range: PiBranch " + id + " and point " + (j + 1));
			}

		}

		// node up stream; an absent node is "", as in the fields below
		String upStreamNode = castor.getUpNode() == null ? "" : castor.getUpNode();

		// node down stream
		String downStreamNode = castor.getDownNode() == null ? "" : castor.getDownNode();

		return new PiBranch(id, name, startChainage, endChainage, pts, upStreamNode, downStreamNode);
	}

	private final String id;
	private final String name;
	private final double startChainage;
	private final double endChainage;
	private final PiBranchPoint[] points;
	private String upNode = "";
	private String downNode = "";
	/**
	 * Built on the first toString call and reused until a node changes.
	 */
	private String toString = null;

	public PiBranch(String id, String name, double startChainage, double endChainage, PiBranchPoint[] points)
	{
		// At least two points are required, and every argument check runs before any field is set.
		Arguments.require.notNull(id).notNull(name).notNaN(startChainage).notNaN(endChainage).notNull(points).min(2, points.length);
		this.id = id;
		this.name = name;
		this.startChainage = startChainage;
		this.endChainage = endChainage;
		this.points = ObjectUtils.unsafe(points);
	}

	public PiBranch(String id, String name, double startChainage, double endChainage, PiBranchPoint[] points, String upNode, String downNode)
	{
		this(id, name, startChainage, endChainage, points);
		// Node ids are stored as given here, without the null-to-empty mapping that
		// getPiBranchFromCastor applies.
		this.upNode = upNode;
		this.downNode = downNode;
	}

	public String getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public double getStartChainage()
	{
		return startChainage;
	}

	public double getEndChainage()
	{
		return endChainage;
	}

	public PiBranchPoint[] getPoints()
	{
		return points;
	}

	public String getUpNode()
	{
		return upNode;
	}

	public String getDownNode()
	{
		return downNode;
	}

	public void setUpNode(String upNode)
	{
		this.upNode = upNode;
		// Clearing the cache makes the next toString call include the new node.
		this.toString = null;
	}

	public void setDownNode(String downNode)
	{
		this.downNode = downNode;
		this.toString = null;
	}

	@Override
	public String toString()
	{
		if(toString!=null)
			return toString;

		// With id B1, name Main, chainage 0 and 100, up node N1 and an empty down node, this gives
		// "B1:Main:0.0:100.0:N1". An empty node is left out entirely rather than written as an
		// empty segment.
		toString = id + ":" + name + ":" + startChainage + ":" + endChainage;
		if(!upNode.equalsIgnoreCase(""))
			toString += ":" + upNode;
		if(!downNode.equalsIgnoreCase(""))
			toString += ":" + downNode;
		return toString;
	}

	@Override
	public boolean equals(final Object o)
	{
		if (this == o) return true;
		if (o == null) return false;
		// A differing hash code rejects the object early, before the class check and the field
		// comparisons.
		if (hashCode() != o.hashCode()) return false;
		if (getClass() != o.getClass()) return false;

		final PiBranch piBranch = (PiBranch) o;

		// Points take no part in equality or in hashCode.
		if (!this.downNode.equals(piBranch.downNode)) return false;
		if (this.endChainage != piBranch.endChainage) return false;
		if (this.startChainage != piBranch.startChainage) return false;
		if (!this.upNode.equals(piBranch.upNode)) return false;
		if (!id.equals(piBranch.id)) return false;
		if (!name.equals(piBranch.name)) return false;

		return true;
	}

	@Override
	public int hashCode()
	{
		int result = 29 * id.hashCode() + name.hashCode();
		long temp;
		// A NaN chainage hashes as 0L. The 64-bit pattern is folded into 32 bits by XOR-ing its
		// high and low halves, and each field is mixed in with a factor of 29.
		temp = !Double.isNaN(startChainage) ? Double.doubleToLongBits(startChainage) : 0L;
		result = 29 * result + (int) (temp ^ (temp >>> 32));
		temp = !Double.isNaN(endChainage) ? Double.doubleToLongBits(endChainage) : 0L;
		result = 29 * result + (int) (temp ^ (temp >>> 32));
		result = 29 * result + upNode.hashCode();
		result = 29 * result + downNode.hashCode();
		return result;
	}
}
