/*
 * Resolves a download link from a DesktopDeviceObject. The constructor loads USERAGENT.xml from
 * the registry.home directory into a PlatformDatabase through JAXB. getDownloadableLink then
 * fetches the registered agent for the object's platform, lets the object build its user agent
 * from that database, normalises the platform name and forwards the request. The class's own init,
 * regex and getDownloadableApp methods do no lookup.
 */
package com.wellato.download.util.agents;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.util.RegistryUtil;
import com.wellato.download.util.agents.dataobject.DesktopDeviceObject;
import com.wellato.download.util.registry.DatabaseRegistry.PlatformDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;

import org.apache.log4j.Logger;

public class DefaultDesktopAgent extends AbstractPlatformAgent {

    private static final Logger logger = Logger.getLogger(DefaultDesktopAgent.class);
    public static final String platform="DEFAULT_DESKTOP";
    /**
     * Returned by getPlatform; it is null until setPlatform is called and is separate from the
     * DEFAULT_DESKTOP constant.
     */
    private String targetPlatform;

    /**
     * The constructor replaces this with the unmarshalled database; if loading fails, the instance
     * created here is what generateUserAgent receives.
     */
    PlatformDatabase PDB = new PlatformDatabase();
    public void init() {

    }

    public Pattern getPlatformRegexPattern() {
        return null;
    }

    public String getDownloadableApp(String userAgent, String appid, String version) throws ApplicationException {
        return null;
    }

    public String getPlatform() {
        return targetPlatform;
    }

    public void setPlatform(String platform){
        this.targetPlatform = platform;
    }

    public DefaultDesktopAgent(){
        // A null home is only logged and construction carries on, so new File(null, name) resolves
        // the bare file name against the working directory.
        String dataBaseHome = System.getProperty("registry.home");
        if(dataBaseHome == null) {
            logger.error("System property registry.home not specified");
        }
        File databaseFile = new File(dataBaseHome,"USERAGENT.xml");
        if(!databaseFile.exists()){
            logger.error("Database does not exist.");
        }
        // If opening fails the stream stays null, unmarshal rejects it with
        // IllegalArgumentException, and the catch below logs that.
        FileInputStream databaseStream = null;
        try{
            databaseStream = new FileInputStream(databaseFile);
        } catch(Exception e){
            logger.error("Database could not be streamed");
        }
        try
        {
            JAXBContext context = JAXBContext.newInstance(PlatformDatabase.class);
            Unmarshaller um = context.createUnmarshaller();
            PDB = (PlatformDatabase)um.unmarshal(databaseStream);
        }
        catch (JAXBException | IllegalArgumentException e)
        {
            logger.error("Error occurred while loading database USERAGENT.xml",e);
        }
        finally
        {
            try {
                if (databaseStream != null) databaseStream.close();
            } catch (IOException e) {
                logger.error("Error closing the input stream");
            }
        }
    }
    /**
     * Returns the agent RegistryUtil holds for the platform name, or null when the registry failed
     * to load or has no agent for it; both cases are logged.
     */
    public IPlatformAgent validateRegistry(String platform) throws Exception{
        IPlatformAgent iAgent = null;
        RegistryUtil rUtil = RegistryUtil.getInstance();
        if(!rUtil.isStatus()){
            logger.error("Registry home could not load");
            return null;
        }
        iAgent = rUtil.getIPlatformAgent(platform);
        if(iAgent==null){
            logger.error("Platform registry could not be instantiated");
            return null;
        }
        return iAgent;
    }
    
    public String getDownloadableLink(DesktopDeviceObject obj) throws Exception{
        IPlatformAgent agent =  validateRegistry(obj.getPlatform());
        if(agent==null)
        	return "";
        obj.generateUserAgent(PDB);
        // An object that is still incomplete after generateUserAgent yields "".
        if(!obj.isComplete()){
        	return "";
        }
        // Each branch matches the platform ignoring case, rewrites it to the agent's own spelling
        // and forwards to the registered agent; the new instances only supply the name. For
        // example "iphone" becomes "IPHONE", and that name, not a user agent, is passed as the
        // first argument.
        if(obj.getPlatform().equalsIgnoreCase(new AndroidAgent().getPlatform())){
        	obj.setPlatform(new AndroidAgent().getPlatform());
        	return agent.getDownloadableApp(obj.getPlatform(), obj.getAppId(), obj.getAppVersion());
        }else if(obj.getPlatform().equalsIgnoreCase(new AndroidTabAgent().getPlatform())){
        	obj.setPlatform(new AndroidTabAgent().getPlatform());
        	return agent.getDownloadableApp(obj.getPlatform(), obj.getAppId(), obj.getAppVersion());
        }else if(obj.getPlatform().equalsIgnoreCase(new BlackBerryAgent().getPlatform())){
        	obj.setPlatform(new BlackBerryAgent().getPlatform());
        	// BlackBerry alone is resolved through getDownloadableUrl, by device name and OS
        	// version rather than a user agent string.
        	return agent.getDownloadableUrl(obj.getDeviceName(),obj.getOsVersion(), obj.getAppId(), obj.getAppVersion());
        	
        
        }else if(obj.getPlatform().equalsIgnoreCase(new BlackBerryPlaybookAgent().getPlatform())){
        	obj.setPlatform(new BlackBerryPlaybookAgent().getPlatform());
        	return agent.getDownloadableApp(obj.getPlatform(), obj.getAppId(), obj.getAppVersion());
        
        }else if(obj.getPlatform().equalsIgnoreCase(new J2MEAgent().getPlatform())){
        	obj.setPlatform(new J2MEAgent().getPlatform());
        	// J2ME and Windows receive the generated user agent instead of the platform name, so
        	// their custom-pattern lookup sees the real string.
        	return agent.getDownloadableApp(obj.getUserAgent(), obj.getAppId(), obj.getAppVersion());
        
        }else if(obj.getPlatform().equalsIgnoreCase(new WindowsAgent().getPlatform())){
        	obj.setPlatform(new WindowsAgent().getPlatform());
        	return agent.getDownloadableApp(obj.getUserAgent(), obj.getAppId(), obj.getAppVersion());
        
        }else if(obj.getPlatform().equalsIgnoreCase(new IPhoneAgent().getPlatform())){
        	obj.setPlatform(new IPhoneAgent().getPlatform());
        	return agent.getDownloadableApp(obj.getPlatform(), obj.getAppId(), obj.getAppVersion());
        
        }else if(obj.getPlatform().equalsIgnoreCase(new IPadAgent().getPlatform())){
        	obj.setPlatform(new IPadAgent().getPlatform());
        	return agent.getDownloadableApp(obj.getPlatform(), obj.getAppId(), obj.getAppVersion());
        
        }else{
        	// Platforms with no branch here yield "" even when the registry has an agent for them.
        	return "";
        }
    }
}
