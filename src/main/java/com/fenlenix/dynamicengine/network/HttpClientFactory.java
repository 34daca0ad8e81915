/*
 * Creates Apache HttpClient instances configured by AppConfig, hands out a lazily built shared
 * client, and numbers requests with a process-wide counter. createHttpClient builds the client
 * from the first AppConfig flag that is set. getSharedClient builds one client on its first call
 * and returns that same one afterwards. Implementing classes supply the ServiceGateway methods.
 */
package com.fenlenix.dynamicengine.network;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import com.fenlenix.dynamicengine.bridge.AppConfig;
import com.fenlenix.dynamicengine.utils.AppLogger;

/**
 * Builds Apache HttpClients from AppConfig flags. The first flag that is set wins, checked in the
 * order isAcceptAnyCertificate, isCertificatePinning, isThreadSafeClient, then the plain default.
 */
public abstract class HttpClientFactory implements ServiceGateway {
	
	/**
	 * Thread safe request counter.
	 */
	private static AtomicLong requestCounter = new AtomicLong(0);

	/**
	 * Creates a unique number for a new request.
	 * 
	 * @return A unique request number.
	 */
	public static long nextRequestId() {
		// getAndIncrement returns the value before adding, so ids run 0, 1, 2 and so on across all
		// threads.
		return requestCounter.getAndIncrement();
	}

	/**
	 * Every branch sets the connection and socket timeouts, in milliseconds, from responseTimeout.
	 */
	public static HttpClient createHttpClient(int responseTimeout) {
		
		HttpParams params = null;
		HttpClient httpClient = null;
		
		if (AppConfig.getInstance().isAcceptAnyCertificate()) {
			
			AppLogger.debug("Sending disableSslCertificate call");
			
			params = new BasicHttpParams();
			ConnManagerParams.setTimeout(params, responseTimeout);
			// Pool limits: at most 10 connections per route and 10 in total, so one host can take
			// the whole pool.
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
			ConnManagerParams.setMaxTotalConnections(params, 10);
			HttpConnectionParams.setSoTimeout(params, responseTimeout);
			HttpConnectionParams.setConnectionTimeout(params, responseTimeout);
			HttpConnectionParams.setTcpNoDelay(params, true);
			// TCP_NODELAY and an 8192-byte socket buffer are set only in this branch.
			HttpConnectionParams.setSocketBufferSize(params, 8192);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	
			SchemeRegistry registry = new SchemeRegistry();
			// Plain http on port 80, and https on 443 through the default SSL socket factory.
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
	
			httpClient = new DefaultHttpClient(manager, params);
			
		}
		else if(AppConfig.getInstance().isCertificatePinning()) {
			
			AppLogger.debug("Sending pinningEnabled call");
			
			params = new BasicHttpParams();
			ConnManagerParams.setTimeout(params, responseTimeout);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
			ConnManagerParams.setMaxTotalConnections(params, 10);
			HttpConnectionParams.setSoTimeout(params, responseTimeout);
			HttpConnectionParams.setConnectionTimeout(params, responseTimeout);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			
			PinningSocketFactory factory = null;
			
			try {
				factory = new PinningSocketFactory(null);
			}
			catch (KeyManagementException e) {
				e.printStackTrace();
			}
			catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			}
			catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			catch (KeyStoreException e) {
				e.printStackTrace();
			}
			
			// Here https goes through PinningSocketFactory on port 443, while http stays plain.
			registry.register(new Scheme("https", factory, 443));
	
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
	
			httpClient = new DefaultHttpClient(manager, params);
			
		}
		else if (AppConfig.getInstance().isThreadSafeClient()) {
			
			// Same pool limits and scheme registry as the first branch, without the socket tuning
			// or an explicit HTTP 1.1 version.
			AppLogger.debug("Sending multithread call");
	
			params = new BasicHttpParams();
			ConnManagerParams.setTimeout(params, responseTimeout);
			HttpConnectionParams.setConnectionTimeout(params, responseTimeout);
			HttpConnectionParams.setSoTimeout(params, responseTimeout);
			ConnManagerParams.setTimeout(params, responseTimeout);
			ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(10));
			ConnManagerParams.setMaxTotalConnections(params, 10);
	
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	
			ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
	
			httpClient = new DefaultHttpClient(manager, params);
			
		}
		else {
			
			// Default path: only timeouts are set, and DefaultHttpClient uses its own default
			// connection manager.
			params = new BasicHttpParams();
			ConnManagerParams.setTimeout(params, responseTimeout);
			HttpConnectionParams.setConnectionTimeout(params, responseTimeout);
			HttpConnectionParams.setSoTimeout(params, responseTimeout);
			
			httpClient = new DefaultHttpClient(params);
			
		}
		
		return httpClient;
	}

	private static HttpClient sharedClient;
	/**
	 * Synchronized so that concurrent first calls build only one client; the timeout of the first
	 * call is kept and later arguments are ignored.
	 */
	public static synchronized HttpClient getSharedClient(int responseTimeout) {
		if (sharedClient == null) {
			sharedClient = createHttpClient(responseTimeout);
		}

		return sharedClient;
	}
	
}
