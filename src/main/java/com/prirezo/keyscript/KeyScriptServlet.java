package com.prirezo.keyscript;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

/**
 * This servlet provides additional endpoints for the embedded in-page editor with which developers can use.
 * 
 * <p>The following paths are supported:
 *
 * <li>  /List       (parameter: node=folder_to_list)
 * <li>  /GetScript  (parameter: scriptFilename=script_to_load), also used when no path is given
 * 
 */
public class KeyScriptServlet extends HttpServlet 
{
   @Override
   protected void doPost( HttpServletRequest   request
           			    , HttpServletResponse  response )  
   throws ServletException
        , IOException  
   {   
      // POST is handled exactly like GET.
      doGet( request
           , response );  
   }  

   @Override
   protected void doGet( HttpServletRequest   request
          			   , HttpServletResponse  response)
   throws ServletException
        , IOException 
   {
      processRequest( request
                    , response);
   }

   @Override
   public String getServletInfo()
   {
      return "KeyScript Servlet";
   }


    /**
     * Processes requests for both HTTP
     * <code>GET</code> and       
     * <code>POST</code> methods.
     *
     * @param request servlet request
     * @param response servlet response
     * 
     */
    protected void processRequest(   HttpServletRequest   request
                                   , HttpServletResponse  response)
    throws ServletException
         , IOException 
    {
        String pathInfo = request.getPathInfo();
        // Matching is case-insensitive. A missing path defaults to GetScript, and any other path
        // writes no body.
        if ( pathInfo == null || pathInfo.equalsIgnoreCase("/GetScript"))
        	getScript(request,response);
        else 
           if ( pathInfo.equalsIgnoreCase("/List"))
        	  getScriptList(request,response);
    }

    /**
     * Creates a JSON list of the scripts (.js and .html files) and folders found directly in
     *    the folder provided on the querystring value of node.
      *
     * @param request servlet request
     * @param response servlet response
     * @throws IOException 
     */
   private void getScriptList(HttpServletRequest   request
           	                , HttpServletResponse  response) 
   throws IOException 
   {
      JSON json;

      json = new JSON();
      // The array is opened before the try block. On any failure an IOException is thrown and no
      // JSON is written.
      json.startArray();
      try {

          String nodeName = request.getParameter("node");
          if (nodeName == null)
              throw new Exception("node parameter is missing");

          HttpSession session = request.getSession();
          if (session == null)
              throw new Exception("Unable to get session");

          ServletContext context = session.getServletContext();
       
          if (context == null)
              throw new Exception("Unable to get servlet context");

          // The node is resolved as given first, then with a leading slash.
          String nodeRealPath = context.getRealPath(nodeName);
          if (nodeRealPath == null) {
              nodeRealPath = context.getRealPath("/"+nodeName);
              if (nodeRealPath == null)       
                  throw new Exception("Unable to get real path for '"+nodeName+"'");
          }
          
          String scriptPath = context.getRealPath("/");
          if (scriptPath == null)
              throw new Exception("Unable to get real path for '/' (root folder)");
          
          File scriptsDirectory = new File(nodeRealPath);
          //-- only list folders located inside the root folder
          String rootCanonicalPath = new File(scriptPath).getCanonicalPath();
          String directoryCanonicalPath = scriptsDirectory.getCanonicalPath();
          // The root itself or anything below it is accepted. The separator is appended so that a
          // sibling such as "/rootX" does not pass for "/root".
          if (!directoryCanonicalPath.equals(rootCanonicalPath)
                  && !directoryCanonicalPath.startsWith(rootCanonicalPath + File.separator))
              throw new Exception("Invalid node '"+nodeName+"'");
          FileFilter scriptFileFilter = (File file)-> {
              return file.isDirectory() || file.getName().endsWith(".js") || file.getName().endsWith(".html");
          };
         
          //-- check 'real' folder
          File[] scriptFiles = scriptsDirectory.listFiles( scriptFileFilter );
          
          // listFiles returns null when the node is not a directory. Iterating that null throws,
          // which is caught and reported as an IOException.
          for(File scriptFile: scriptFiles) {
        	 json.startObject();
         
             json.property("text", scriptFile.getName());
             
             String id = scriptFile.getAbsolutePath();
             // id is the absolute path starting at the last occurrence of nodeName within the path
             // of the file's folder. For node "scripts" and ".../webapp/scripts/a.js", the id is "scripts/a.js".
             id = id.substring(id.lastIndexOf(nodeName, scriptFile.getParent().length() - 1));
             json.property("id", id);

             if ( !scriptFile.isDirectory() ) {
                 json.property("leaf", true);
                 json.property("cls", "file");
                 // The real path of the web application root, sent with every file entry.
                 json.property("scriptPath", scriptPath);
             }
             else {
                 json.property("cls", "folder");
             }
            
             json.endObject();
          }

      }
      catch (Exception x) {
          Logger.getLogger(KeyScriptServlet.class.getName()).log(Level.SEVERE, "Unable to read local scripts folder", x);
          throw new IOException("Unable to get script list", x);
      }

      json.endArray();
      response.setContentType("application/json");
      // Closing the writer flushes and commits the response.
      try ( PrintWriter out = response.getWriter() ) {
          out.write(json.toString());
      }
   }
    
    /**
     * This is called to load a specific script into the editor.  The querystring parameter scriptFilename
     *   is the name of the script to load, relative to the web application's root folder.
      *
     * @param request servlet request
     * @param response servlet response
     * @throws IOException 
     */
private void getScript(     HttpServletRequest   request
                          , HttpServletResponse  response) 
  throws IOException 
  {
     HttpSession session = request.getSession();
     if (session == null)
         throw new IOException("Unable to get session");

     ServletContext context = session.getServletContext();
     if (context == null)
         throw new IOException("Unable to get servlet context");

     String scriptsPath = context.getRealPath("/");
     if (scriptsPath == null)
         throw new IOException("Unable to get real path for '/' (root folder)");

     String scriptFilename = request.getParameter("scriptFilename"); 
     if (scriptFilename == null)
         throw new IOException("scriptFilename parameter is missing");
     
     File file = new File(scriptsPath, scriptFilename);
     //-- only serve files located inside the root folder
     String rootCanonicalPath = new File(scriptsPath).getCanonicalPath();
     // Only descendants of the root are served; the root itself is rejected. Canonical paths
     // resolve ".." and links before the check.
     if (!file.getCanonicalPath().startsWith(rootCanonicalPath + File.separator))
         throw new IOException("Invalid script filename");
     String scriptContents;
     try ( FileInputStream fileInputStream = new FileInputStream(file) ) {
         // Decoded with the platform default charset.
         scriptContents = IOUtils.toString(fileInputStream);
     }
      
     // The content type is always text/javascript, including for .html files.
     response.setContentType("text/javascript");
     try ( PrintWriter out = response.getWriter() ) {
         out.write(scriptContents);
     }
  }  
}
