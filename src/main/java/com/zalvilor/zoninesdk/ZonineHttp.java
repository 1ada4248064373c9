/*
 * Queues report requests and sends them from one background daemon thread through a Jetty
 * HttpClient. init starts the worker and the client and marks the service enabled and running.
 * asyncRequest enqueues a RequestStub only after checking the enable flag, the client state and
 * the queue limit. run drains the queue, sending a GET when the stub has no body and a POST
 * otherwise. close stops the loop, waits for the worker and stops the client; entries still queued
 * stay in the queue.
 */
package com.zalvilor.zoninesdk;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class ZonineHttp implements Runnable{
	/**
	 * A null postData is what makes run choose GET over POST.
	 */
	class RequestStub {
		public String url = null;
		public String postData = null;
		
		RequestStub(String url) {
			this.url = url;
		}
		
		RequestStub(String url, String postData) {
			this.url = url;
			this.postData = postData;
		}
	}
	
	private HttpClient httpClient = null;
	private int timeout = 3000;
	private boolean enable = false;
	volatile boolean running = false;
	/**
	 * A value of zero or less turns the queue limit off.
	 */
	private volatile int highMark = 256;
	private ExecutorService threadPool = null;
	private Queue<RequestStub> asyncRequests = null;
	private static ZonineHttp instance = null;
	
	public static ZonineHttp getInstance() {
		if(instance == null) {
			instance = new ZonineHttp();
		}
		return instance;
	}
	
	private ZonineHttp() {
		asyncRequests = new LinkedBlockingQueue<RequestStub>();
	}
	
	/**
	 * Does nothing and returns false while already running. The worker starts before the client
	 * exists, but it only sends through doGet and doPost, which refuse while httpClient is null or
	 * stopped.
	 */
	public boolean init(int timeout) {
		if(!running) {
			enable = true;
			running = true;
			if(timeout > 0) {
				this.timeout = timeout;
			}
			
			threadPool = Executors.newSingleThreadExecutor(new ThreadFactory() {
				@Override
				public Thread newThread(Runnable runnable) {
			        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
			        thread.setDaemon(true);
			        thread.setName("ZonineMonitor");
			        return thread;
			    }
	        });
			threadPool.execute(this);
			
			try {
				SslContextFactory sslContextFactory = new SslContextFactory();
				httpClient = new HttpClient(sslContextFactory);
				httpClient.setConnectTimeout(this.timeout);
				// A start failure is only logged, and init still returns true; asyncRequest then
				// refuses every request because the client is null or not running.
				httpClient.start();
			} catch (Exception e) {
				ZonineUtil.catchException(e);
			}
			return true;
		}
		return false;
	}
	
	public HttpClient getHttpClient() {
		return httpClient;
	}
	
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Any value is stored, but only a positive one reaches the client's connect timeout and the
	 * per-request timeout.
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
		if(timeout > 0 && httpClient != null) {
			httpClient.setConnectTimeout(timeout);
		}
	}
	
	public void setEnable(boolean enable) {
		this.enable = enable;
	}
	
	public boolean isEnable() {
		return enable;
	}

	public int getHighMark() {
		return highMark;
	}

	public void setHighMark(int highMark) {
		this.highMark = highMark;
	}
	
	/**
	 * Returns false when disabled, when the client is missing or stopped, or when the queue is
	 * full; true means queued, not sent.
	 */
	public boolean asyncRequest(String url) {
		if(!isEnable() || httpClient == null || !httpClient.isRunning()) {
			return false;
		}
		if(checkHighMark(url)) {
			asyncRequests.add(new RequestStub(url));
			return true;
		}
		return false;
	}
	
	public boolean asyncRequest(String url, String data) {
		if(!isEnable() || httpClient == null || !httpClient.isRunning()) {
			return false;
		}
		if(checkHighMark(url)) {
			asyncRequests.add(new RequestStub(url, data));
			return true;
		}
		return false;
	}
	
	private boolean checkHighMark(String url) {
		// A request is refused once the queue holds highMark entries; at 256, the 257th is dropped.
		if(highMark > 0 && asyncRequests.size() >= highMark) {
			ZonineLog.errPrintln("zonine http high mark check failed, url: {}", url);
			return false;
		}
		return true;
	}
	
	public ContentResponse doGet(String url) throws Exception {
		if(!isEnable() || httpClient == null || !httpClient.isRunning()) {
			return null;
		}
		
		try {
        	long startTime = ZonineUtil.getMillisecond();
            Request request = httpClient.newRequest(url);
            // Each request asks for the connection to close. Besides the connect timeout, timeout
            // also bounds the whole request in milliseconds.
            request.header("Connection", "close");
            if(timeout > 0) {
            	request.timeout(timeout, TimeUnit.MILLISECONDS);
            }
            ContentResponse response = request.send();
            long costTime = ZonineUtil.getMillisecond() - startTime;
            if(response != null) {
            	ZonineLog.debugPrintln("zonine http get success, url: {}, status: {}, response: {}, costtime: {}", url, response.getStatus(), response.getContentAsString(), costTime);
            } else {
                ZonineLog.errPrintln("zonine http get failed, url: {}, costtime: {}", url, costTime);
            }
            return response;
        } catch (Exception e) {
        	ZonineUtil.catchException(e);
        	ZonineLog.errPrintln("http get exception, url: {}", url);
        	throw e;
        }
	}
	
	public ContentResponse doPost(String url, String content) throws Exception {
		// Returns null without sending when disabled, when the client is missing or stopped, or
		// when the url is empty.
		if(!isEnable() || httpClient == null || !httpClient.isRunning() || ZonineUtil.isEmptyString(url)) {
			return null;
		}
		
		try {
        	long startTime = ZonineUtil.getMillisecond();
        	Request request = httpClient.POST(url).content(new StringContentProvider(content));
        	request.header("Connection", "close");
            if(timeout > 0) {
            	request.timeout(timeout, TimeUnit.MILLISECONDS);
            }
            ContentResponse response = request.send();
            long costTime = ZonineUtil.getMillisecond() - startTime;
            if(response != null) {
            	ZonineLog.debugPrintln("http post success, url: {}, content: {}, status: {}, response: {}, costtime: {}", url, content, response.getStatus(), response.getContentAsString(), costTime);
            } else {
                ZonineLog.errPrintln("http post failed, url: {}, content: {}, costtime: {}", url, content, costTime);
            }
            return response;
        } catch (Exception e) {
        	ZonineUtil.catchException(e);
        	ZonineLog.errPrintln("http post exception, url: {}, content: {}, cookies: {}", url, content);
        	throw e;
        }
	}
	
	@Override
	public void run() {
		// Renames the worker thread, replacing the ZonineMonitor name set by the factory.
		Thread.currentThread().setName("ZonineHttp");
		ZonineLog.logPrintln("zonine http service running");
		while(running) {
			try {
				// An empty queue is checked every 100 ms, so close is noticed within about that
				// delay unless a request is in flight.
				if(asyncRequests.size() <= 0) {
					Thread.sleep(100);
					continue;
				}
				
				RequestStub stub = asyncRequests.poll();
				// Entries taken while disabled are discarded, not put back.
				if(stub == null || !isEnable()) {
					continue;
				}
				
				if(stub.postData == null) {
					doGet(stub.url);
				} else {
					doPost(stub.url, stub.postData);
				}
			} catch(Exception e) {
				ZonineUtil.catchException(e);
			}
		}
		ZonineLog.logPrintln("zonine http service shutdown");
	}
	
	/**
	 * Always returns true. Clearing running ends the loop, and shutdown with a wait of up to 5000
	 * ms lets the worker finish before the client stops. Since running is false afterwards, init
	 * can start a new worker and client.
	 */
	public boolean close() {
		if(running) {
			running = false;
			if(threadPool != null) {
				try {
					threadPool.shutdown();
					threadPool.awaitTermination(5000 ,TimeUnit.MILLISECONDS);
				} catch(Exception e) {
					ZonineUtil.catchException(e);
				}
				threadPool = null;
			}
			
			if(httpClient != null) {
				try {
					httpClient.stop();
				} catch(Exception e) {
					ZonineUtil.catchException(e);
				}
				httpClient = null;
			}
		}
		return true;
	}
}
