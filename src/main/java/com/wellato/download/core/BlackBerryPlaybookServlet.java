/*
 * Installs an application package on a BlackBerry PlayBook over HTTP. A GET forwards to a device
 * login page whose form posts back to this servlet's own URI. That POST carries the username,
 * password and appid; the servlet resolves the package file through the PlayBook platform agent in
 * the registry and hands it to DeployerUtil, with the requesting host as the target device. init
 * has to succeed first, because it sets up the shared HTTP client that DeployerUtil uses, and the
 * outcome message is shown through error.jsp.
 */
package com.wellato.download.core;

import com.wellato.download.core.bbplaybook.Deployable;
import com.wellato.download.core.bbplaybook.DeployerUtil;
import com.wellato.download.core.bbplaybook.HttpClientFactory;
import com.wellato.download.util.LogUtil;
import com.wellato.download.util.RegistryUtil;
import com.wellato.download.util.agents.BlackBerryPlaybookAgent;
import com.wellato.download.util.agents.IPlatformAgent;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet implementation class BlackBerryPlaybookServlet
 */
public class BlackBerryPlaybookServlet extends HttpServlet
{
	private static final Logger logger=Logger.getLogger(BlackBerryPlaybookServlet.class);

	public void init() throws ServletException
	{
		try {
			// An initialization failure is wrapped in ServletException so that the container does
			// not put the servlet into service.
			HttpClientFactory.initialize();
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		// This is the default outcome; it is replaced by the exception's message when an
		// ApplicationException is caught below.
		String message="Successfully deployed Application";
	
		String userAgent=request.getHeader("user-agent");
		String bbUsername=request.getParameter("username");
		String bbauthToken=request.getParameter("passwd");
	    String appid=request.getParameter("appid");
	    
		try
		{
			// No version is passed, so the agent is asked for the package without a version value.
			String version=null;
			//get the app path
			File appPath=new File(loadAppPath(appid, userAgent,version));
			// A path from the agent that is not on disk is raised as ServletException, not as
			// ApplicationException.
			if(!appPath.exists()){
				LogUtil.logError(logger,"File path "+ appPath +" does not exist");
				throw new ServletException("File path "+ appPath +" does not exist");
			}
			Deployable deployable=new Deployable();
			deployable.setUsername(bbUsername);
			deployable.setPassword(bbauthToken);
			deployable.setDeployableBar(appPath);
			// The device to install on is the host that sent this request, so the POST has to come
			// from the tablet itself.
			deployable.setTargetHost(request.getRemoteHost());
			DeployerUtil deployer=new DeployerUtil();
			deployer.deployApp(deployable);
		}catch(ApplicationException ex){
			LogUtil.logError(logger,ex);
			message=ex.getMessage();
		}
		request.setAttribute("message", message);
		// The same page is used for success and failure; only the message attribute differs.
		request.getRequestDispatcher("/error.jsp").forward(request, response);
	}
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// The login page posts back to this same URI, which leads to doPost.
		String postTo = req.getRequestURI();
		req.setAttribute("postTo", postTo);
		req.getRequestDispatcher("../devicelogin.jsp").forward(req, resp);
	}
	/**
	 * Takes the platform key from a new PlayBook agent, looks up the registered agent for that
	 * key, and asks it for the file path of the app.
	 */
	private String loadAppPath(String appid,String useragent,String version) throws ApplicationException{
		BlackBerryPlaybookAgent pt=new BlackBerryPlaybookAgent();
		String platform=pt.getPlatform();
		IPlatformAgent playbookAgent=RegistryUtil.getInstance().getIPlatformAgent(platform);
		return playbookAgent.getDownloadableApp(useragent, appid, version);
	}
}
