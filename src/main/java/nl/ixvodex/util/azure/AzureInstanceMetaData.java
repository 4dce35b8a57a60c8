/*
 * Gets the name of the Azure virtual machine the process runs on by asking the instance metadata
 * service over HTTP. It returns null when the lookup is switched off by an environment variable,
 * when no metadata host is available, or when the request fails. The property lets the request go
 * to another host.
 */
package nl.ixvodex.util.azure;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import nl.ixvodex.util.IOUtils;
import nl.ixvodex.util.SystemUtils;
import nl.ixvodex.util.http.AutoCloseableHttpURLConnection;
import nl.ixvodex.util.http.HttpUtils;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Encapsulates retrieval of Azure Instance Meta Data
 *<br>
 * on Linux VM use : <i>curl -H Metadata:true "http://169.254.169.254/metadata/instance/compute/name?api-version=2023-07-01&format=text"</i>
 * */
public final class AzureInstanceMetaData {

    private static final Logger log = LogManager.getLogger();

    /**
     * System property with the host[:port] of the metadata service, so runs and tests can point it
     * at this machine. Without it the link-local Azure address is used.
     */
    public static final String METADATA_ADDRESS_PROPERTY = "azure.metadata.address";
    private static final String DEFAULT_METADATA_ADDRESS = "169.254.169.254";

    private AzureInstanceMetaData()
    {

    }

    public static String getAzureVirtualMachineName()
    {
        try
        {
            // Only the value "false", in any letter case, turns the lookup off.
            if(SystemUtils.getenv("FEWS_AZURE") != null && SystemUtils.getenv("FEWS_AZURE").equalsIgnoreCase("false"))
            {
                return null;
            }

            // Hosts without the link-local metadata address skip the HTTP request and its
            // timeouts. An address set in the property is used as given.
            String metadataAddress = SystemUtils.getProperty(METADATA_ADDRESS_PROPERTY);
            // Availability is checked only for the default address, never for an address set in
            // the property.
            if(metadataAddress == null && !SystemUtils.isLocalIpAddressAvailable(DEFAULT_METADATA_ADDRESS))
            {
                return null;
            }
            if(metadataAddress == null) metadataAddress = DEFAULT_METADATA_ADDRESS;

            String azureVirtualMachineName = null;
            URL azureUrl = new URL("http://" + metadataAddress + "/metadata/instance/compute/name?api-version=2023-07-01&format=text");
            // Proxy.NO_PROXY sends the request straight to the metadata host, bypassing any
            // configured proxy.
            try(AutoCloseableHttpURLConnection conn = HttpUtils.openConnection(azureUrl, Proxy.NO_PROXY))
            {
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Metadata", "true");
                // Short timeouts, 500 ms to connect and 1 s to read, limit how long a missing or
                // slow service can hold up the caller.
                conn.setConnectTimeout(500);
                conn.setReadTimeout(1000);

                // Any status other than 200 is logged, together with the error body when there is
                // one, and yields null.
                if(conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    if(log.isWarnEnabled()) log.warn(String.format("Azure VM name Response code %d", conn.getResponseCode()));

                    if(conn.getErrorStream() != null)
                    {
                        try(BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getErrorStream(), StandardCharsets.UTF_8)))
                        {
                            String readAll = IOUtils.readAll(reader);
                            if(log.isWarnEnabled()) log.warn(String.format("Error response from Azure API %s" , readAll));
                        }
                    }
                    return null;
                }

                try(BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)))
                {
                    azureVirtualMachineName = IOUtils.readAll(reader);
                    // The text format may end with a line break, so the value is trimmed.
                    if(azureVirtualMachineName != null) azureVirtualMachineName = azureVirtualMachineName.trim();
                }
            }

            return azureVirtualMachineName;
        }
        catch (IOException e)
        {
            return null;
        }
    }
}
