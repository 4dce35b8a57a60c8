/*
 * Configures a web service from its servlet context and hands out a DataAccessComponent found by
 * JNDI lookup under java:comp/env, using the configured resourceId as the name. One of the two
 * init methods must succeed before getDataAccessComponent is used. Both set up log4j and
 * resourceId, but only init(MessageContext) also records the port, service name and manager
 * credentials that restartService needs. When the bound object has an unexpected type, the lookup
 * asks the container's manager application on localhost to reload this web application over HTTP
 * with basic authentication, and returns null. The initialized flag is set at the end of a
 * successful init and cleared by unload when the container destroys the instance.
 */
package nl.ixvodex.fews.system.data.dac.server;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.annotation.PreDestroy;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.MessageContext;

import nl.ixvodex.fews.system.data.dac.DataAccessComponent;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import java.util.Base64;

public class DacService
{
    private final Logger log = Logger.getLogger(DacService.class.getSimpleName());

    private String          resourceId     = null;
    private int             port           = 0;
    private String          serviceName    = null;
    private String          reloadTemplate = null;
    private String          reloadUser     = null;
    private String          reloadPw       = null;
    private boolean         canReload      = false;
    private volatile boolean initialized    = false;
    /**
     * Makes a second init call fail with WebServiceException while one is running; both init
     * methods reset it in a finally block, so an init that throws can be retried.
     */
    private volatile boolean initializationInProgress = false;

    public DacService()
    {
    }

    /**
     * Sets only logging and resourceId; the reload fields keep their defaults (canReload false),
     * so with this init alone a wrong resource type is only logged as a warning.
     */
    public void init(ServletContext context) {
        if (initializationInProgress) {
            throw new WebServiceException("Initialization in progress!");
        }
        initializationInProgress = true;
        try {
            try
            {
                URL resource = context.getResource("WEB-INF/log4j.properties");
                PropertyConfigurator.configure(resource);
                log.info("DAC.Info: Log4j initialized for service " + context.getServletContextName());
            }
            catch(MalformedURLException e)
            {
                throw new WebServiceException("Error getting resource WEB-INF/log4j.properties: " + e.getMessage());
            }
            // This name is looked up relative to java:comp/env in getDataAccessComponent, so it
            // must match a resource reference of the web application.
            resourceId = context.getInitParameter("resourceId");
            if(resourceId == null)
            {
                throw new WebServiceException("Initial parameter 'resourceId' not configured!");
            }
            log.info("DAC.Info: Using resource Id: " + resourceId);
            // Reached only when no step above threw, so a failed init leaves the flag as it was.
            initialized = true;
        } finally {
            initializationInProgress = false;
        }
    }

    public void init(MessageContext mc) {
        if (initializationInProgress) {
            throw new WebServiceException("Initialization in progress!");
        }
        initializationInProgress = true;
        try {
            ServletContext context = (ServletContext) mc.get(MessageContext.SERVLET_CONTEXT);
            try
            {
                URL resource = context.getResource("WEB-INF/log4j.properties");
                PropertyConfigurator.configure(resource);
                log.info("DAC.Info: Log4j initialized for service " + context.getServletContextName());
            }
            catch(MalformedURLException e)
            {
                throw new WebServiceException("Error getting resource WEB-INF/log4j.properties: " + e.getMessage());
            }
            resourceId = context.getInitParameter("resourceId");
            if(resourceId == null)
            {
                throw new WebServiceException("Initial parameter 'resourceId' not configured!");
            }
            log.info("DAC.Info: Using resource Id: " + resourceId);

            // The servlet API major version picks the manager path: version 3 or higher uses
            // /manager/text/reload, older containers use /manager/reload.
            if(context.getMajorVersion() >= 3)
            {
                reloadTemplate = "http://localhost:%s/manager/text/reload?path=/%s";
            }else
            {
                reloadTemplate = "http://localhost:%s/manager/reload?path=/%s";
            }

            String requestUrl = (String) mc.get("com.sun.xml.ws.transport.http.servlet.requestURL");
            try
            {
                URL url = new URL(requestUrl);
                port = url.getPort();
            }
            catch(MalformedURLException e)
            {
                log.error("DAC.Error: Error parsing request url: " + e.getMessage());
            }

            QName wsdlInterface = (QName) mc.get(MessageContext.WSDL_INTERFACE);
            serviceName = wsdlInterface.getLocalPart();

            reloadUser = context.getInitParameter("manager-script-user");
            reloadPw = context.getInitParameter("manager-script-pw");
            // Reloading is enabled only when the manager-script-user init parameter is set; the
            // password parameter is not checked.
            canReload = reloadUser != null;

            initialized = true;
        } finally {
            initializationInProgress = false;
        }
    }

    public boolean isInitialized()
    {
        return initialized;
    }

    @PreDestroy
    protected void unload()
    {
        initialized = false;
    }

    /**
     * Synchronized so that concurrent lookups, and any reload request they trigger, run one at a
     * time on this instance.
     */
    public synchronized DataAccessComponent getDataAccessComponent()
    {
        DataAccessComponent dac;
        try
        {
            InitialContext initialContext = new InitialContext();
            Context envCtx = (Context)initialContext.lookup("java:comp/env");
            Object lookup = envCtx.lookup(resourceId);
            // There are three outcomes. An object of another type triggers a reload request and
            // returns null, so callers must handle null. A missing binding throws "Resource does
            // not exist". A naming failure is wrapped in a WebServiceException.
            if(lookup != null && !(lookup instanceof DataAccessComponent))
            {
                // Resource has an unexpected type: reload the web application
                restartService();
                return null;
            }
            dac = (DataAccessComponent)lookup;
        }
        catch(NamingException e)
        {
            throw new WebServiceException("Error looking up resource: " + e.getMessage());
        }
        if(dac == null)
        {
            throw new WebServiceException("Resource does not exist: " + resourceId);
        }
        if(log.isDebugEnabled())
        {
            log.debug("DAC.Debug: Data Access Component loaded with regionId: " + dac.getRegionId());
        }
        return dac;
    }

    /**
     * Sends one authenticated reload request to the manager; it never throws, and all outcomes are
     * only logged.
     */
    private void restartService()
    {
        if(!canReload)
        {
            log.warn(String.format("DAC.Warn: Service %s can not be restarted! user %s needs to be assigned to role 'manager-script'.",
                                                  serviceName, reloadUser));
            return;
        }
        HttpURLConnection conn = null;
        try
        {
            // Fills the template chosen in init(MessageContext) with the request port and the
            // service name.
            URL url = new URL(String.format(reloadTemplate, port, serviceName));
            conn = ((HttpURLConnection)url.openConnection());
            String userPassword = String.format("%s:%s", reloadUser, reloadPw);
            // Basic authentication value: "user:password" encoded as Base64 from the platform
            // default charset bytes.
            String encoding = Base64.getEncoder().encodeToString(userPassword.getBytes());
            conn.setRequestProperty("Authorization", "Basic " + encoding);
            conn.connect();
            // getResponseMessage reads the manager's status line, so the logged response shows
            // whether the reload was accepted.
            log.info(String.format("DAC.Info: Restarted service %s! Response = %s", serviceName, conn.getResponseMessage()));
        }
        catch(Exception e)
        {
            // Any failure, including a null template when only init(ServletContext) ran, ends up
            // here; the caller still returns null.
            log.error("DAC.Error: Error restarting service: " + e.getMessage(), e);
        }
        finally
        {
            if(conn != null)
            {
                conn.disconnect();
            }
        }
    }

}
