/*
 * Installs a PlayBook package on a device through its web interface. deployApp puts a cookie store
 * into a fresh HttpContext and logs in with DeviceLoginUtil so that the session cookie lands in
 * that context. installApp then posts the package as a multipart form to the device's app
 * installer using the same context, along with the package id and name read from the archive's
 * manifest. The response body is scanned line by line for an error marker, and any failure is
 * rethrown as ApplicationException with PLAYBOOK_DOWNLOAD_FAILED at the start of its message.
 */
package com.wellato.download.core.bbplaybook;

import com.wellato.download.core.ApplicationException;
import com.wellato.download.core.ErrorCode;
import com.wellato.download.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.log4j.Logger;

public class DeployerUtil
{
	private static final Logger logger=Logger.getLogger(DeployerUtil.class);
	public void deployApp(Deployable deployable) throws ApplicationException
	{
		try
		{
			// Login and install share this context, so the cookie set during doLogin is sent with
			// the install request.
			BasicCookieStore store = new BasicCookieStore();
			HttpContext context = new BasicHttpContext();
			context.setAttribute(ClientContext.COOKIE_STORE, store);
			DeviceLoginUtil loginutil = new DeviceLoginUtil();
			loginutil.doLogin(context, deployable);
			installApp(context, deployable);
		}
		catch (Exception ex)
		{
			// A null message becomes empty, so the new message is then just 15010: with the cause
			// attached.
			String m=(ex.getMessage() !=null)?ex.getMessage():"";
		    throw new ApplicationException(ErrorCode.PLAYBOOK_DOWNLOAD_FAILED+":"+m, ex);
		}
	}

	public void installApp(HttpContext context, Deployable deployable) throws ClientProtocolException, IOException, ApplicationException
	{
		HttpPost httpPost = new HttpPost("https://"+ deployable.getTargetHost() +"/cgi-bin/appInstaller.cgi");
		// Disables Expect: 100-continue so the body is sent without waiting for an interim
		// response from the device.
		httpPost.getParams().setBooleanParameter("http.protocol.expect-continue", false);
		MultipartEntity entity =  new MultipartEntity();
		entity.addPart("command", new StringBody("Install and Launch"));
		entity.addPart("file",new FileBody(deployable.getDeployableBar(),"application/zip"));
		addPackageAttributes(entity, deployable);
		httpPost.setEntity(entity);
		System.out.println("Sending install request...");
		// Uses the shared client built by HttpClientFactory.initialize, which
		// BlackBerryPlaybookServlet.init calls.
		HttpResponse httpResponse = HttpClientFactory.getHttpClient().execute(httpPost, context);
        boolean status=isInstallSuccessful(httpResponse.getEntity().getContent());
        if(!status){
        	LogUtil.logError(logger, "Error occurred while installing");
        	throw new ApplicationException("Error occurred while installing application");
        }
        
	}

	/**
	 * Reads the package as a zip and stops at the first non-directory entry named
	 * META-INF/MANIFEST.MF; when there is no such entry, no package fields are added.
	 */
	protected void addPackageAttributes(MultipartEntity entity, Deployable deployable) throws IOException {
		ZipInputStream zip = new ZipInputStream(new FileInputStream(deployable.getDeployableBar()));
		try {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (entry.isDirectory())
					continue;
				
				String name = entry.getName();
				if (name.equals("META-INF/MANIFEST.MF")) {
					ByteArrayOutputStream st = new ByteArrayOutputStream();
					byte[] buffer= new byte[4096];
					int n;
					// read returns -1 at the end of the current entry, which ends the copy.
					while ((n = zip.read(buffer, 0, buffer.length)) >= 0)
						st.write(buffer, 0, n);
					
					// Decoded with the platform's default charset.
					String manifest = st.toString();
					String packageId = getManifestAttr("Package-Id", manifest);
					String packageName = getManifestAttr("Package-Name", manifest);
					
					entity.addPart("package_id",new StringBody(packageId));
					entity.addPart("package_name",new StringBody(packageName));
					// Returning inside the try still runs the finally block, which closes the zip.
					return;
				}					
				zip.closeEntry();
			}
		} finally {
			try {
				zip.close();
			} catch (IOException ex) {}
		}
	}
	
	/**
	 * Captures the rest of the line after the attribute name and colon, e.g. Package-Id: abc gives
	 * abc; returns null when the attribute is absent.
	 */
	private String getManifestAttr(String attribute, String manifest) {
		Pattern pattern=Pattern.compile(attribute+": (.*)");
		Matcher matcher = pattern.matcher(manifest);
		if(matcher.find()){
			return matcher.group(1);
		}
		return null;
	}

	/**
	 * Any line starting with Error: means failure; an empty body, or one with no such line, counts
	 * as success, and the reader is closed on both paths.
	 */
	protected boolean isInstallSuccessful(InputStream input) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(input));
		try
		{
			String line = "";
			while ((line = in.readLine()) != null)
			{
				if (line.startsWith("Error:"))
					return false;
			}
		}
		finally
		{
			in.close();
		}
		return true;
	}
}
