/*
 * Handles GET and POST alike: it parses the request into a WaterMlRequest, asks one shared
 * WaterMlService for content and writes it as XML with the serializer chosen by the content's
 * request type. The service is created once in init and used by every request. Each stage that
 * fails answers with a plain-text message, 400 for parse errors and 500 for data or writing
 * errors.
 */
package nl.ixvodex.waterml.server;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.waterml.server.parsers.WaterMlRequestParser;
import nl.ixvodex.waterml.server.serializers.WaterMlSerializerFactory;

public class WaterMlServlet extends HttpServlet
{

    /**
     * Null until init runs; requests rely on the container calling init first.
     */
    private WaterMlService waterMl = null;

    /**
     * Creates and initialises the WaterMl service
     */
    @Override
    public void init() throws ServletException
    {
        super.init();
        waterMl = new WaterMlService();
        waterMl.init(getServletContext());
    }

    /**
     * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {

        processRequest(request, response);
    }

    /**
     * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {

        processRequest(request, response);
    }

    /**
     * Processes requests for both HTTP <code>GET</code> and <code>POST</code> methods.
     * 
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException
     * @throws IOException
     */
    protected void processRequest(final HttpServletRequest request, final HttpServletResponse response)
            throws ServletException, IOException
    {
        // Set before any output. The error paths below switch to text/plain and set an error
        // status.
        response.setContentType("text/xml;charset=UTF-8");

        final WaterMlRequest requestContent = new WaterMlRequest();
        // getRequestURL excludes the query string, so the recorded URL is the base address plus
        // ?request=, which capabilities content publishes as its URL property.
        final StringBuffer urlBuf = request.getRequestURL();
        urlBuf.append("?request=");
        requestContent.setRequestUrl(urlBuf.toString());
        try {
            // The parser fills requestContent in place; any exception it throws counts as a bad
            // request.
            WaterMlRequestParser.parse(request, requestContent);
        } catch (final Exception ex) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().format("Error parsing request %s: %s", request.getRequestURI(), ex.getMessage());
            return;
        }

        final WaterMlContent content;
        try {
            content = waterMl.getContent(requestContent);
        } catch (final Exception ex) {
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().format("Error getting data %s: %s", request.getRequestURI(), ex.getMessage());
            return;
        }
        final XmlSerializer serializer = WaterMlSerializerFactory.getSerializer(content.getType());
        // The writer is left open, so an error can still be appended below; the container closes it.
        try {
            final Writer out = response.getWriter();
            // Built from the servlet name, so every response of this servlet gets the same name.
            final String virtualFileName = "WaterMlServletResponse_" + getServletName();
            final XMLStreamWriter xmlStreamWriter = XmlUtils.createStreamWriter(out, getServletInfo());
            serializer.serialize(content, xmlStreamWriter, virtualFileName);
            xmlStreamWriter.flush();
        } catch (final Exception ex) {
            // If serialization has already written and committed part of the body, the status and
            // content type changes have no effect, and the error text follows the partial XML.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            response.setContentType("text/plain;charset=UTF-8");
            response.getWriter().format("Error writing response for request %s: %s", request.getRequestURI(),
                    ex.getMessage());
        }
    }
}
