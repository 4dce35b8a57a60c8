/*
 * Holds a spectrum as two equal-length float arrays, values and domain, each without a mask, and
 * reads and writes it in a tagged binary format. Reading and writing both take the previously
 * written spectrum. When the domain equals that previous spectrum's domain, only a false flag is
 * written, and on reading the domain is copied from the previous spectrum. The reader must
 * therefore be given the same sequence of previous values the writer used. getMarshalledSize
 * applies the same rule to the domain.
 */
package nl.ixvodex.util.spectral;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import nl.ixvodex.util.CloneableObject;
import nl.ixvodex.util.Floats;
import nl.ixvodex.util.MemorySizeProvider;
import nl.ixvodex.util.MemorySizeUtils;
import nl.ixvodex.util.Resource;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.FilePointer;

public class Spectrum implements CloneableObject, MemorySizeProvider {
   /**
    * Base per-instance size; getMemorySize adds the two arrays' own sizes to it.
    */
   public static final long SHALLOW_MEMORY_SIZE = MemorySizeUtils.getShallowSizeOfInstanceOf(Spectrum.class);

   private final Floats values;
   private final Floats domain;

   /**
    * Creates both arrays at the given length and freezes their size, in line with the
    * non-resizable arrays the other constructor requires; a size below 1 is rejected.
    */
   public Spectrum(final int size) {
      if ( size < 1 ) throw new IllegalArgumentException("size < 1");

      values = new Floats(size);
      domain = new Floats(size);

      values.freezeSize();
      domain.freezeSize();
   }
   /**
    * Keeps the given arrays themselves rather than copies, after rejecting null, unequal lengths,
    * resizable arrays and masked arrays; the assertions in marshall rely on these rules.
    */
   public Spectrum(final Floats values, final Floats domain) {

      if ( values == null ) throw new IllegalArgumentException("values == null");
      if ( domain == null ) throw new IllegalArgumentException("domain == null");
      if ( values.size() != domain.size() ) throw new IllegalArgumentException("values.size() != domain.size()");

      if ( values.isResizable() ) throw new IllegalArgumentException("values.isResizable()");
      if ( domain.isResizable() ) throw new IllegalArgumentException("domain.isResizable()");
      if ( values.getMask() != null ) throw new IllegalArgumentException("values.getMask() != null");
      if ( domain.getMask() != null ) throw new IllegalArgumentException("domain.getMask() != null");

      this.values = values;
      this.domain = domain;
   }

   public Floats getValues() {
      return values;
   }

   public Floats getDomain() {
      return domain;
   }

   public static Spectrum unmarshal(final DataInput in, final FilePointer filePointer, final Resource resource,
      final Spectrum previousValue) throws IOException {

      final String check = in.readUTF();
      final String version = in.readUTF();

      // Expects the tag "S" and then version "1", in the order marshall writes them.
      if ( !TextUtils.equals(check, "S") ) throw new IOException("S tag missing");
      if ( !TextUtils.equals(version, "1") ) throw new IOException("Unknown version " + version);

      final Floats values = Floats.unmarshal(in, filePointer, resource);
      values.freezeSize();

      final Floats domain;
      // A false flag means the writer found this domain equal to the previous spectrum's domain;
      // the previous domain is cloned so the two spectra do not share one array, and without a
      // previous value the record cannot be decoded.
      final boolean containsDomain = in.readBoolean();
      if ( containsDomain ) {
         domain = Floats.unmarshal(in, filePointer, resource);
         domain.freezeSize();
      } else {
         if ( previousValue == null ) throw new IOException("Domain missing");
         domain = previousValue.domain.clone();
      }

      return new Spectrum(values, domain);
   }

   public void marshall(final DataOutput out, final Spectrum previousValue) throws IOException {
      assert values.size() == domain.size();
      assert values.getMask() == null;
      assert domain.getMask() == null;

      out.writeUTF("S");
      out.writeUTF("1");
      values.marshall(out);

      // The domain is written when there is no previous spectrum or its domain differs, so a run
      // of spectra on one shared domain stores it only in the first record.
      final boolean marshallDomain = previousValue == null || !previousValue.domain.equals(domain);
      out.writeBoolean(marshallDomain);
      if ( marshallDomain ) domain.marshall(out);
   }

   public int size() {
      return values.size();
   }

   @Override
   public Spectrum clone() {
      return new Spectrum(
         values.clone(),
         domain.clone());
   }

   @Override
   public boolean equals(final Object o) {
      if ( this == o ) return true;
      if ( o == null ) return false;
      // The exact class comparison means an instance of a subclass is never equal to a plain
      // Spectrum.
      if ( o.getClass() != Spectrum.class ) return false;
      return equals((Spectrum)o);
   }
   public boolean equals(final Spectrum o) {
      if ( this == o ) return true;
      if ( o == null ) return false;

      if ( values.size() != o.values.size() ) return false;

      return
         values.equals(o.values) &&
         domain.equals(o.domain);
   }
   @Override
   public int hashCode() {
      // Uses only the length, which equal spectra always share, so it agrees with equals, though
      // all spectra of one length get the same hash.
      return values.size();
   }

   @Override
   public long getMemorySize() {
      long res = SHALLOW_MEMORY_SIZE;
      res += values.getMemorySize();
      res += domain.getMemorySize();
      return res;
   }
   public long getMarshalledSize(final Spectrum previousValue) {
      // Counts only the two arrays' marshalled sizes, leaving out the domain under the same
      // condition marshall uses; the tag, version and flag are not included.
      long res = values.getMarshalledSize();
      if ( previousValue == null || !previousValue.domain.equals(domain) ) {
         res += domain.getMarshalledSize();
      }
      return res;
   }
}
