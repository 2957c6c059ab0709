/*
 * Works out which application build to send a client to and redirects it there. doGet, which
 * doPost also calls, reads the user agent and matches it against each registered platform's regex,
 * falling back to a platform request parameter. It may add a type suffix, reloads the registry for
 * that platform, then asks that platform's agent for the app id and the download URL. Errors are
 * split by exception type: not-found goes to noapperror.html, other ApplicationException cases go
 * to error.jsp with a coded message, and anything else gets HTTP 500. A log4j NDC entry pushed at
 * the start and cleared in finally ties the log lines to this request.
 */
package com.wellato.download.core;

import com.wellato.download.util.LogUtil;
import com.wellato.download.util.RegistryUtil;
import com.wellato.download.util.agents.DefaultDesktopAgent;
import com.wellato.download.util.agents.IPlatformAgent;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;

/**
 * Servlet implementation class KonyDownload Servlet
 */
public class DownloadServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;

	private static final Logger logger=Logger.getLogger(DownloadServlet.class);
	
	/**
	 * Read once at class load, so a later change to the logger level does not change this flag.
	 */
	private static final boolean isDebugEnabled=logger.isDebugEnabled();
	
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	try{
    		
    		
    		String userAgent = request.getHeader(DownLoadConstants.USER_AGENT);
    		
    		LogUtil.logDebug(logger,isDebugEnabled,"Building NDC Context:");
    		// The context is pushed only when non-null, but the finally block pops and removes the
    		// thread's NDC stack either way.
    		String ndc=LogUtil.buildNDC(request);
    		if(ndc!=null){
    			NDC.push(ndc);
    		}
    		LogUtil.logDebug(logger,isDebugEnabled,"Processing user agent:"+userAgent);
    		String redirectUrl=null;
    		// Checked before platform detection because Pattern.matcher throws on a null string.
    		if(userAgent==null)
				throw new ApplicationException(ErrorCode.USER_AGENT_NOT_PRESENT,"User agent is null");
			RegistryUtil rutil=RegistryUtil.getInstance();
			LogUtil.logDebug(logger,isDebugEnabled,"Detecting client platform");
			String platform=getPlatform(userAgent,rutil);
			IPlatformAgent agent = null;
			String version=request.getParameter(DownLoadConstants.APP_VERSION);
			String appid=request.getParameter(DownLoadConstants.APPID);
			// No regex matched, so the client may name the platform itself, e.g. platform=ANDROID.
			if(platform==null){
				platform = request.getParameter(DownLoadConstants.PLATFORM);
				// With neither a detected nor a supplied platform, the request ends with
				// UNSUPPORTED_PLATFORM; when appid is absent, an agent's default app is first
				// stored as the appid attribute.
				if(platform==null){
					if(appid==null){
						agent=RegistryUtil.getInstance().getIPlatformAgent(platform);
						String defaultApp = agent == null ? null : agent.getDefaultApp();
						request.setAttribute("appid",defaultApp);							
						
					}
					
					LogUtil.logRequest(logger,redirectUrl,request,"Unsupported platform");
					throw new ApplicationException(ErrorCode.UNSUPPORTED_PLATFORM,
						    "Could not resolve platform from user agent: "+userAgent);
				}
				
				// A supplied platform together with a version sets the DEFAULT_DESKTOP agent's
				// platform to that value and uses the deviceModel parameter as the user agent for
				// the download lookup.
				if(version!=null){
					 String deviceModel = request.getParameter(DownLoadConstants.DEVICE_MODEL);
					 DefaultDesktopAgent defaultAgent = (DefaultDesktopAgent)RegistryUtil.getInstance().getIPlatformAgent("DEFAULT_DESKTOP");
					 defaultAgent.setPlatform(platform);
					 userAgent=deviceModel;
					
				}
			}
			// Stored before the type suffix is added, so this attribute holds the base platform.
			request.setAttribute("platform", platform);
			if(isDebugEnabled){
				logger.debug("Client platform was resolved as:"+platform);
				logger.debug("Checking if registry has changed");
			}			
			String type = request.getParameter(DownLoadConstants.TYPE);
			// Example: platform ANDROID with type=tab becomes ANDROID_TAB; an empty type leaves
			// the platform unchanged.
			if(type!=null && !"".equals(type)){
				platform = platform+"_"+type.toUpperCase();
			}
			// Called before the agent lookup below, so the agent is taken after any reload for
			// this platform key.
			rutil.reloadRegistry(platform);
			if(agent == null){
			agent=rutil.getIPlatformAgent(platform);
			}
			String app=null;
			// A supplied appid must pass the agent's validateAppId; a null result is a not-found
			// error and does not fall back to the default app.
			if(appid!=null){
				LogUtil.logDebug(logger,isDebugEnabled,"found appid in request parameter");
				app=agent.validateAppId(appid);
				if(app==null){
					LogUtil.logRequest(logger,redirectUrl,request,"Application not found.");
					throw new ApplicationNotFoundException(ErrorCode.APPLICATION_NOT_FOUND,"No application match found against:"+appid);
				}
			}else{
				LogUtil.logDebug(logger,isDebugEnabled,"Did not find appid in request parameter");
			}
			
			// Without an appid parameter the agent's default app is used; either way the chosen id
			// ends up in the appid attribute.
			if(app!=null)
			    request.setAttribute(DownLoadConstants.APPID,app);
			else{
			    //get the default app
				
			    app=agent.getDefaultApp();
				request.setAttribute(DownLoadConstants.APPID,app);
			}
			
			LogUtil.logDebug(logger,isDebugEnabled,"Looking for downloadableApp");
			// The agent may rewrite the user agent before matching a build; a null or empty URL is
			// treated as no match.
			userAgent=agent.substituteUserAgent(userAgent);
			redirectUrl=agent.getDownloadableApp(userAgent,app,version);
			if(redirectUrl==null || redirectUrl.length()==0){
				LogUtil.logRequest(logger,redirectUrl,request,"No Application match");
				throw new ApplicationNotFoundException(ErrorCode.APPLICATION_NOT_FOUND,"No application match found against:"+userAgent);
			}	
			
			LogUtil.logRequest(logger,redirectUrl,request,"Application match found");
			LogUtil.logDebug(logger, isDebugEnabled,"Redirecting to url:"+redirectUrl);
			
			response.sendRedirect(redirectUrl);
			
    	}catch(ApplicationNotFoundException ae){
    		LogUtil.logError(logger, ae);
    	    request.getRequestDispatcher("/noapperror.html").forward(request, response);
            return;
    	}catch(ApplicationException ae){
    	 	LogUtil.logError(logger,ae);
    		// Only these two codes are mapped to messages; any other code reaches error.jsp with
    		// no message attribute set here.
    		if(ErrorCode.UNSUPPORTED_PLATFORM==ae.getErrorCode()){
    			request.setAttribute(DownLoadConstants.MESSAGE, "Error:15007:Could not resolve platform from your browser.");
    		}else if(ErrorCode.USER_AGENT_NOT_PRESENT==ae.getErrorCode()){
    			request.setAttribute(DownLoadConstants.MESSAGE, "Error:15006:User Agent is null. Cannot process the request.");
    		}
    		request.getRequestDispatcher("/error.jsp").forward(request, response);     		    
            return;
     	}catch(Throwable ae){
     		logger.error(ae.getMessage(),ae);
     		response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
     		return;
     	}finally{
    		// Runs on every path, so this thread's NDC stack is emptied even when an exception was
    		// thrown.
    		NDC.pop();
    		NDC.remove();
    		
    	}
		
    }

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		doGet(request, response);
	}

	/**
	 * Returns the first platform, in the order getPlatforms yields them, whose agent regex finds a
	 * match in the user agent, or null when none matches.
	 */
	public String getPlatform(String userAgent, RegistryUtil rutil)
	{
		String matchingPlatform=null;
		for (String platform : rutil.getPlatforms()){
			IPlatformAgent agent=rutil.getIPlatformAgent(platform);
			Pattern regexPattern=agent.getPlatformRegexPattern();
			if (platformMatch(userAgent, regexPattern)){
				matchingPlatform=platform;
				break;
			}
		}
		return matchingPlatform;
	}
	
	
	/**
	 * A null pattern counts as no match, so an agent with no regex is skipped; find() matches any
	 * substring, not the whole string.
	 */
	private boolean platformMatch(String userAgent,Pattern regexPattern){
		if(isDebugEnabled){
			logger.debug("searching useragent with regex:"+regexPattern);
		}
		if(regexPattern==null){
			return false;
		}
		Matcher matcher=regexPattern.matcher(userAgent);
		return matcher.find();
	}
   

}
