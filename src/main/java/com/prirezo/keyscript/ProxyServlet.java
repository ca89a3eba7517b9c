/*
 * Forwards each GET and POST request to an upstream web application and relays the reply back to
 * the browser. The upstream base URL is looked up in order from an environment variable, a
 * properties resource in the web app, then a context init parameter. The servlet path, path info
 * and query string are appended to that base. Each HTTP session keeps its own HTTP client, built
 * with a pooling connection manager and a TLSv1.2 socket factory. Headers are copied in both
 * directions with a few exclusions. For the /RunScript path, the upstream body is rewritten so a
 * local script file's text replaces a placeholder.
 */
package com.prirezo.keyscript;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Both GET and POST go through processRequest, so any verb routed here is forwarded the same way.
 */
public class ProxyServlet extends HttpServlet {

    /**
     * The steps run in a fixed order: resolve the base URL, build the target URL, get the session
     * client, build the request and copy headers, execute, then copy the status, headers and body.
     */
    protected void processRequest(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Logger logger = Logger.getLogger(ProxyServlet.class.getName());

        final String method = request.getMethod();
        String pathInfo = request.getPathInfo();
        String servletPath = request.getServletPath();

        HttpSession session = request.getSession();

        String proxyBase = null;
        String proxyBaseParameterName = "KeyStoneWebAppURL";
        // The first source that yields a non-null value wins, and later sources are only consulted
        // while proxyBase is still null.
        try {
            // STEP 1 find parameter in environment variables
            proxyBase = System.getenv(proxyBaseParameterName);
            if (proxyBase != null) {
                logger.log(Level.FINEST, "proxyBase loaded from environment varialbe ''{0}'': {1}", new Object[]{proxyBaseParameterName, proxyBase});
            }

            // STEP 2 find parameter in the /keyscript.cfg web resource
            if (proxyBase == null) {
                proxyBase = this.getConfigProperty("/keyscript.cfg", proxyBaseParameterName);
                if (proxyBase != null) {
                    logger.log(Level.FINEST, "proxyBase loaded from keyscript.cfg: {0}", proxyBase);
                }
            }

            // STEP 3 find parameter in web.xml
            if (proxyBase == null) {
                proxyBase = session.getServletContext().getInitParameter(proxyBaseParameterName);
                if (proxyBase != null) {
                    logger.log(Level.FINEST, "proxyBase loaded from web.xml KeyStoneWebAppURL context parameter: {0}", proxyBase);
                }
            }

            if (proxyBase == null) {
                throw new Exception("Unable to read '" + proxyBaseParameterName + "' parameter");
            }
            if (proxyBase.endsWith("/")) {
                proxyBase = proxyBase.substring(0, proxyBase.length() - 1);
            }

        } catch (Exception x) {
            // Any failure in the lookup, including the missing-value exception above, surfaces as
            // an unchecked exception carrying the same message, and the original cause is not
            // attached.
            throw new RuntimeException("Unable to read '" + proxyBaseParameterName + "' parameter");

        }

        String proxyUrl = proxyBase;
        proxyUrl += (servletPath == null ? "" : servletPath);
        proxyUrl += (pathInfo == null ? "" : pathInfo);

        String queryString = request.getQueryString();
        if (queryString != null) {
            proxyUrl += "?" + queryString;
        }
        logger.log(Level.FINEST, "proxyUrl: {0}", proxyUrl);

        // The client is stored under the "httpClient" session attribute, so its cookie store and
        // connection pool are reused for every later request in the same session.
        DefaultHttpClient httpClient = (DefaultHttpClient) session.getAttribute("httpClient");
        if (httpClient == null) {
            httpClient = proxyHttpClient();
            session.setAttribute("httpClient", httpClient);
        }

        int contentLength = request.getContentLength();
        HttpRequestBase httpRequestBase;
        // getContentLength returns -1 when the length is unknown, so both unknown and zero-length
        // bodies are sent without an entity. The anonymous subclass reports the incoming method
        // name, so the original verb passes through unchanged.
        if (contentLength < 1) {
            httpRequestBase = new org.apache.http.client.methods.HttpRequestBase() {

                @Override
                public String getMethod() {
                    return method;
                }
            };

        } else {
            HttpEntityEnclosingRequestBase httpEntityEnclosingRequestBase = new HttpEntityEnclosingRequestBase() {

                @Override
                public String getMethod() {
                    return method;
                }
            };

            // The upstream body streams straight from the servlet input with the declared length,
            // which is why copyRequestHeaders skips content-length.
            InputStreamEntity entity = new InputStreamEntity(request.getInputStream(), contentLength);
            httpEntityEnclosingRequestBase.setEntity(entity);
            httpRequestBase = httpEntityEnclosingRequestBase;
        }

        try {
            // A proxy URL that is not a valid URI, for example one with an unescaped space,
            // becomes a ServletException.
            httpRequestBase.setURI(new URI(proxyUrl));
        } catch (URISyntaxException ex) {
            throw new ServletException("URISyntaxException: " + ex.getMessage());
        }

        // Headers must be copied before execute, because the request is sent in that call.
        copyRequestHeaders(request, httpRequestBase);
        HttpResponse proxyResponse = httpClient.execute(httpRequestBase);
        StatusLine status = proxyResponse.getStatusLine();
        // Only the numeric status code is copied; the upstream reason phrase is not passed on.
        response.setStatus(status.getStatusCode());

        // Pass the response headers back
        Header[] responseHeaders = proxyResponse.getAllHeaders();
        for (Header header : responseHeaders) {
            boolean copyHeader = true;
            String headerName = header.getName();
            // transfer-encoding is left for the servlet container to set. For /RunScript,
            // content-length is also dropped, because the body written below can differ in length
            // from the upstream one.
            if (headerName.equalsIgnoreCase("transfer-encoding") || (servletPath.equals("/RunScript")
                    && headerName.equalsIgnoreCase("content-length"))) {
                // skip
                copyHeader = false;
            }
            if (copyHeader) {
                response.addHeader(headerName, header.getValue());
            }
            logger.log(Level.FINEST, "{0}={1}{2}", new Object[]{headerName, header.getValue(), (copyHeader ? " copied" : " SKIPPED")});

        }

        // Send the content to the client
        HttpEntity entity = proxyResponse.getEntity();
        // A response without an entity, such as a 204, writes no body.
        if (entity != null) {

            if (servletPath.equals("/RunScript")) {

                // Both request parameters must be present; otherwise the upstream body is copied
                // as is.
                String scriptPath = request.getParameter("scriptPath");
                String scriptFilename = request.getParameter("scriptFilename");
                if (scriptPath != null && scriptFilename != null) {
                    // load the script filename into the string.
                    File file = new File(scriptPath, scriptFilename);
                    //-- only run scripts located inside the root folder; otherwise release
                    //-- KeyStone's response and fail.
                    String rootCanonicalPath = new File(getServletContext().getRealPath("/")).getCanonicalPath();
                    // The script must resolve, after canonicalisation, to a regular file strictly
                    // under the web root. Appending the separator stops a root of "/srv/app" from
                    // matching "/srv/app2/x". A scriptPath such as "/srv/app/../etc" resolves
                    // outside the root and is rejected.
                    if (!file.getCanonicalPath().startsWith(rootCanonicalPath + File.separator) || !file.isFile()) {
                        // Consuming the entity before throwing releases the pooled connection for
                        // reuse.
                        EntityUtils.consume(entity);
                        throw new IOException("Invalid script filename");
                    }
                    // A null encoding makes FileUtils read the file with the platform default
                    // charset.
                    String scriptContents = FileUtils.readFileToString(file, (String) null);
                    String responseContent = scriptContents;
                    String htmlHeader = "<!DOCTYPE html";
                    // see if this script starts with HTML header, if so, send it as it is
                    // and release KeyStone's response.
                    String scriptHeader = scriptContents.substring(0, Math.min(scriptContents.length(), htmlHeader.length())).toLowerCase().trim();

                    // If the script is not a full HTML document, the upstream body is read as
                    // UTF-8 and every occurrence of the quoted placeholder, quotes included, is
                    // replaced with the raw script text.
                    if (!scriptHeader.startsWith(htmlHeader.toLowerCase())) {
                        try (InputStream entityContent = entity.getContent()) {
                            responseContent = IOUtils.toString(entityContent, "UTF-8");
                        }

                        // replace all references to 'KEYSCRIPT_IDE_SCRIPT_CONTENTS' with
                        // the calculated file name contents.
                        responseContent = responseContent.replace("'KEYSCRIPT_IDE_SCRIPT_CONTENTS'", scriptContents);
                    } else {
                        // A script that is already an HTML document is sent as is. The unused
                        // upstream body is still consumed so its connection returns to the pool.
                        EntityUtils.consume(entity);
                    }
                            
                    // The result is encoded as UTF-8 whichever charset the file was read with.
                    IOUtils.write(responseContent, response.getOutputStream(), "UTF-8");

                } else {
                    // if we do not have all that we need to process this request
                    // then process it normally.
                    IOUtils.copy(entity.getContent(), response.getOutputStream());                    
                }

            } else {
                IOUtils.copy(entity.getContent(), response.getOutputStream());
            }

        }
    }

    /**
     * Returns null when the resource is absent, the key is missing or loading fails with an
     * IOException. The try-with-resources block closes the stream in every case.
     */
    private String getConfigProperty(String configFile, String propertyName) {
        String propertyValue = null;
        ServletContext context = this.getServletContext();
        InputStream inputStream = context.getResourceAsStream(configFile);

        if (inputStream != null) {
            Properties properties = new Properties();
            try (InputStream configStream = inputStream) {
                properties.load(configStream);
                propertyValue = properties.getProperty(propertyName);

            } catch (IOException ex) {
                // let it fail by returning null;
            }

        }
        return propertyValue;
    }

    private void copyRequestHeaders(HttpServletRequest httpServletRequest, HttpRequestBase httpMethodProxyRequest) {
        Enumeration<String> headerNames = httpServletRequest.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            boolean copyHeader = true;
            String headerName = headerNames.nextElement();
            // Instead the content-length is effectively set via InputStreamEntity
            if (headerName.equalsIgnoreCase("content-length")) {
                copyHeader = false;
            }
            // The incoming Host names this proxy, so it is dropped and the client derives Host
            // from the target URI.
            if (headerName.equalsIgnoreCase("host")) {
                copyHeader = false;
            }
            if (copyHeader) {

                // Each value of a repeated header is added separately, so multi-valued headers
                // keep every value.
                Enumeration<String> headerValues = httpServletRequest.getHeaders(headerName);
                while (headerValues.hasMoreElements()) {
                    String stringHeaderValue = headerValues.nextElement();
                    httpMethodProxyRequest.addHeader(headerName, stringHeaderValue);
                }
            }
        }
    }

    /**
     * A throwaway default client supplies its scheme registry and parameters. Those are then
     * reused by a new client backed by a pooling connection manager, which lets one client serve
     * concurrent requests within a session.
     */
    private static DefaultHttpClient proxyHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        ClientConnectionManager mgr = client.getConnectionManager();
        HttpParams params = client.getParams();
        client = new DefaultHttpClient(new PoolingClientConnectionManager(
                mgr.getSchemeRegistry()), params);

        return setDefaultTrustManager(client);
    }

    /**
     * Registers the TLSv1.2 socket factory for "https" on the shared scheme registry and returns a
     * new client over the same connection manager and parameters. It returns null if the TLSv1.2
     * context cannot be created or initialised.
     */
    private static DefaultHttpClient setDefaultTrustManager(HttpClient base) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            // No trust managers given: the JVM's default trust store checks the server's certificate.
            sslContext.init(null, null, null);
            SSLSocketFactory sslSocketFactory = new SSLSocketFactory(
                    sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            ClientConnectionManager clientConnectionManager = base
                    .getConnectionManager();

            SchemeRegistry schemeRegistry = clientConnectionManager
                    .getSchemeRegistry();

            // BROWSER_COMPATIBLE_HOSTNAME_VERIFIER accepts a wildcard certificate name for any
            // number of subdomain levels.
            schemeRegistry.register(new Scheme("https", 443, sslSocketFactory));

            schemeRegistry.register(new Scheme("https", 8443, sslSocketFactory));

            return new DefaultHttpClient(clientConnectionManager, base
                    .getParams());
        } catch (NoSuchAlgorithmException | KeyManagementException ex) {
            return null;
        }
    }

    // <editor-fold defaultstate="collapsed" desc="HttpServlet methods. Click on the + sign on the left to edit the code.">
    /**
     * Handles the HTTP <code>GET</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // GET requests delegate to processRequest, which forwards the original method name.
        processRequest(request, response);
    }

    /**
     * Handles the HTTP <code>POST</code> method.
     *
     * @param request servlet request
     * @param response servlet response
     * @throws ServletException if a servlet-specific error occurs
     * @throws IOException if an I/O error occurs
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        // POST requests delegate to processRequest, which carries any body upstream via the stream
        // entity.
        processRequest(request, response);
    }

    /**
     * Returns a short description of the servlet.
     *
     * @return a String containing servlet description
     */
    @Override
    public String getServletInfo() {
        return "KeyScript IDE ProxyServlet";
    }// </editor-fold>

}
