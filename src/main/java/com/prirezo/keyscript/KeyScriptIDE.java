package com.prirezo.keyscript;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.WebResourceRoot;
import org.apache.catalina.WebResourceSet;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.catalina.valves.RemoteAddrValve;
import org.apache.catalina.webresources.DirResourceSet;
import org.apache.catalina.webresources.EmptyResourceSet;
import org.apache.catalina.webresources.StandardRoot;

/**
 * Launcher class for the embedded Tomcat based IDE.
 */
public class KeyScriptIDE
{
	/**
	 * Name of the deployed web application.  
	 * This is really the IDE's web application name.
	 */
	private static final String WEB_APP_NAME = "KeyScript_IDE";

	/**
	 * Default HTTP port if one isn't found in the environment or the configuration file.
	 */
	private static final int DEFAULT_PORT = 4791;

	/**
	 * Determines if the given port is a valid integer value.
	 * @param port port text to check
	 * @return true if the text parses as an integer
	 */
	private static boolean isPortValid(String port) 
	{		boolean valid;

		valid = false;
		try {
			// A null or non-numeric text throws and is reported as invalid. The range is not
			// checked, so "70000" counts as valid.
			Integer.valueOf(port);
			valid = true;
		}
		catch (Exception x) {
		}
		return valid;
	}

	/** 
	 * Sets the level of the root logger and all of its handlers.
	 * @param targetLevel level to apply
	 */
	public static void setLoggerLevel(Level targetLevel)
	 {
	     // The empty name selects the root logger, whose handlers are shared by all loggers.
	     Logger root = Logger.getLogger("");
	     root.setLevel(targetLevel);
	     for (Handler handler : root.getHandlers()) {
	         handler.setLevel(targetLevel);
	     }        
	     System.out.println("logger level set to: "+targetLevel.getName());        
	 } 	

	 public static void launch() throws Exception
	 {     
	     //-- only show warnings and above
	     setLoggerLevel(Level.WARNING);
	
	     File root = getRootFolder();
	     System.out.println("Application resolved root folder: "+root.getAbsolutePath());

	     File    webContentFolder = new File( root.getAbsolutePath(), "src/main/webapp/" );
	     // When the web content folder is missing, an empty temporary folder is used so addWebapp
	     // still has a document base.
	     if ( !webContentFolder.exists() ) 
	    	 webContentFolder = Files.createTempDirectory( "web-content=folder").toFile();       

         int     port = DEFAULT_PORT;
         String  portString = System.getenv("PORT");
         // The PORT environment variable takes precedence over keyscript.cfg.
         if ( isPortValid( portString ) ) {
        	 System.out.println("port loaded from PORT environment variable: "+portString);
         }
         else {
	         // The path is resolved against getRootFolder(). A missing file or key yields null.
	         portString = getConfigProperty( "src/main/webapp/keyscript.cfg", "PORT");
	         if ( isPortValid( portString) )
	        	 System.out.println("port loaded from keyscript.cfg file: "+portString);
         }

         // Reached with null when neither source supplied a value. If the config value is
         // non-empty but not numeric, it falls through to the parse below.
         if ( portString == null || portString.isEmpty() ) {
        	 portString = Integer.toString(DEFAULT_PORT);
        	 System.out.println("port set to default: "+portString);
         }

         // On a parse failure port stays DEFAULT_PORT, and the printed URL names that port.
         try { port = Integer.parseInt(portString); }
         catch ( Exception x ) {
        	 System.out.println("Invalid port number: "+portString );
         }

         //-- ensure tomcat knows to exit as soon as initialization fails
         System.setProperty("org.apache.catalina.startup.EXIT_ON_INIT_FAILURE", "true");

         Tomcat tomcat = new Tomcat();
         
         // create a temporary base directory
         Path tomcatBaseDirPath = Files.createTempDirectory("tomcat-base-dir");
         // A fresh temporary base directory is created on every launch.
         tomcat.setBaseDir(tomcatBaseDirPath.toString());
            
         //-- configure the port for tomcat to listen on
         tomcat.setPort(port);
         
         //-- ensure that we listen on localhost only so that we dont create a server for the public internet
         tomcat.getConnector().setProperty("address", "localhost");

         //-- deploy this editor only.
         StandardContext standardContext = 
        		 (StandardContext)tomcat.addWebapp( "/"+WEB_APP_NAME, 
        				 webContentFolder.getAbsolutePath() );
         System.out.println("configuring app with basedir: "+webContentFolder.getAbsolutePath());
         // Lets the web application load classes from the launcher's classpath.
         standardContext.setParentClassLoader(KeyScriptIDE.class.getClassLoader());
         
         WebResourceRoot webResourcesRoot = new StandardRoot(standardContext);
         
         WebResourceSet resourceSet;
         // When running from a build tree, compiled classes under target/classes are served as
         // /WEB-INF/classes.
         File additionWebInfClassesFolder = new File(root.getAbsolutePath(),"target/classes");
         if ( additionWebInfClassesFolder.exists() ) {
            resourceSet = new   DirResourceSet( webResourcesRoot, 
                    							 "/WEB-INF/classes", 
                    							 additionWebInfClassesFolder.getAbsolutePath(), 
                    							 "/" ); 
                     
             System.out.println("loading WEB-INF resources also from '"+additionWebInfClassesFolder.getAbsolutePath()+"'");
         } 
         else {
             //Still have to provide a (empty) resource set when one doesnt exists (i.e. running
             //only from a packaged (war or jar) project.
             resourceSet = new   EmptyResourceSet(webResourcesRoot);
         }
         
         // Pre-resources are consulted before the application's own resources.
         webResourcesRoot.addPreResources(resourceSet);
         standardContext.setResources(webResourcesRoot);
         
         //-- only accept requests coming from the local machine
         RemoteAddrValve valve = new RemoteAddrValve();
         valve.setAllow( "127\\.0\\.0\\.1|::1|0:0:0:0:0:0:0:1|localhost" );
         standardContext.getPipeline().addValve(valve);
         
         //-- start the server...
         tomcat.start();
         System.out.println(new StringBuilder()
     		 .append( "http://localhost:" )
        	 .append( port )
        	 .append( "/" )
        	 .append( WEB_APP_NAME )
        	 .append( "/" )
        	 .toString( ));

         // Blocks the main thread until the server is shut down.
         tomcat.getServer().await();
    }
        
	/**
	 * Attempts to resolve the containing application's root folder. In the debugger environment this will be the maven project folder.
	 * When the code is not running from under a "target" folder, the current folder is used.
	 * @return the folder from which code is launching
	 */
	public static File getRootFolder() {
		try {
			String 	runningJarPath = KeyScriptIDE.class
		    		.getProtectionDomain()
		    		.getCodeSource()
		    		.getLocation()
		    		.toURI()
		    		.getPath()
		    		.replaceAll("\\\\", "/");
			// The last "/target/" is used. For example, /work/proj/target/classes/ gives the root
			// /work/proj.
			int lastIndexOf = runningJarPath.lastIndexOf("/target/");
			
			File root;
			if (lastIndexOf < 0) 
				root = new File("");
			else
				root = new File(runningJarPath.substring(0, lastIndexOf));
			return root;
		}
		catch (URISyntaxException ex) {
			throw new RuntimeException(ex);
		}
	}

	public static void main( String[] args) throws Exception {
		launch();
	}
	
	/**
	 * Resolves a provided file relative to the application's root folder. 
	 * 
	 * @see #getRootFolder()
	 * @param relativePath a path relative to the application's root folder. 
	 *
	 * @return the file located at the {@code relativePath} relative to the application's {@code getRootFolder()}.
	 */
	public static File getFile( String relativePath ) {
		File root = getRootFolder();
		File file = new File( root.getAbsolutePath(), relativePath );
		return file;
	}

	/**
	 * Gets the value of the indicated property name from the provided config file.
	 * 
	 * @param configFileName  to find the property key at
	 * @param propertyName key to find
	 * @return property value if propertyName key was found.
	 * @return null if the configFile could not be found or does not contain the provided propertyName.
	 */
	public static String getConfigProperty( String configFileName, String propertyName ) 
	{
		String	propertyValue =  null;
		File configFile = getFile( configFileName );
		System.out.println("configFile: "+configFile.getAbsolutePath());
		// A missing file raises FileNotFoundException, which is logged at WARNING; null is then
		// returned.
		try ( InputStream inputStream = new FileInputStream(configFile) ) {
			Properties properties = new Properties();
			properties.load( inputStream );
			propertyValue = properties.getProperty(propertyName);
		}
		catch (IOException ex) {
			Logger.getLogger(KeyScriptIDE.class.getName()).log(Level.WARNING, "Error reading " + configFileName + " property " + propertyName, ex);
		}
	
		return propertyValue;
	}

}
