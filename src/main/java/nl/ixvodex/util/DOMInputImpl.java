/*
 * Holds the input of a DOM Load and Save parse as plain mutable properties: the constructor fills
 * the public and system identifiers, base URI, byte stream and encoding, while the character
 * stream and string data stay null and certifiedText stays false until a setter changes them.
 */
package nl.ixvodex.util;

import java.io.InputStream;
import java.io.Reader;

import org.w3c.dom.ls.LSInput;

/**
 * LSInput holding the byte stream of a resource, as handed back by an LSResourceResolver.
 */
public final class DOMInputImpl implements LSInput {
    private String publicId;
    private String systemId;
    private String baseURI;
    private InputStream byteStream;
    /**
     * Under DOM Load and Save a parser reads a character stream before a byte stream, so setting
     * this takes precedence over the byte stream passed to the constructor.
     */
    private Reader characterStream;
    private String stringData;
    private String encoding;
    private boolean certifiedText = false;

    /**
     * Arguments are stored as given, without checks, so the byte stream object is shared with the
     * caller and any may be null.
     */
    public DOMInputImpl(String publicId, String systemId, String baseURI, InputStream byteStream, String encoding) {
        this.publicId = publicId;
        this.systemId = systemId;
        this.baseURI = baseURI;
        this.byteStream = byteStream;
        this.encoding = encoding;
    }

    @Override
    public Reader getCharacterStream() {
        return characterStream;
    }

    @Override
    public void setCharacterStream(Reader characterStream) {
        this.characterStream = characterStream;
    }

    @Override
    public InputStream getByteStream() {
        return byteStream;
    }

    @Override
    public void setByteStream(InputStream byteStream) {
        // Replaces the reference only; the previous stream is not closed here.
        this.byteStream = byteStream;
    }

    @Override
    public String getStringData() {
        return stringData;
    }

    @Override
    public void setStringData(String stringData) {
        this.stringData = stringData;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    @Override
    public String getPublicId() {
        return publicId;
    }

    @Override
    public void setPublicId(String publicId) {
        this.publicId = publicId;
    }

    @Override
    public String getBaseURI() {
        return baseURI;
    }

    @Override
    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    @Override
    public String getEncoding() {
        return encoding;
    }

    @Override
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    @Override
    public boolean getCertifiedText() {
        return certifiedText;
    }

    @Override
    public void setCertifiedText(boolean certifiedText) {
        this.certifiedText = certifiedText;
    }
}
