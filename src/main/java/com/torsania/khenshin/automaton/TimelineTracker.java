/*
 * Records a short rolling history of automaton checkpoints, the hosts it resolved and the time
 * spent waiting for the user, then writes all of it, with task and system details, into one XML
 * dump. Checkpoints are built asynchronously: addCheckpoint asks the current web client for the
 * HTML, then for the alert text, and only then pushes the entry and runs the caller's callback.
 * clear resets the start time and the tracked hosts, so it must run before timestamps and timers
 * mean anything. setUiWait marks the periods spent waiting for input, and the elapsed methods
 * report in whole seconds. getTimelineXml reads the timeline, hosts, screenshot and current task
 * together, and returns null if any step throws.
 */
package com.torsania.khenshin.automaton;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import com.torsania.khenshin.Khenshin;
import com.torsania.khenshin.KhenshinConstants;
import com.torsania.khenshin.KhenshinContextWrapper;
import com.torsania.khenshin.LogWrapper;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.xmlpull.v1.XmlSerializer;

public class TimelineTracker extends KhenshinContextWrapper {
	
	private static final String TAG = "TimelineTracker";
	/**
	 * Upper bound on stored checkpoints; addCheckpoint drops the oldest entry once a push exceeds
	 * it.
	 */
	private static final int TIMELINE_SIZE = 2;

	/**
	 * Index 0 holds the oldest checkpoint and the top holds the newest; each entry maps keys such
	 * as timestamp, message, html and alert to the values that getTimelineXml reads back.
	 */
	private Stack<Map<String, Object>> timeline = new Stack<Map<String,Object>>();
	/**
	 * Epoch milliseconds set by clear; checkpoint timestamps and elapsedTotalTime count from it,
	 * so before the first clear they count from the epoch.
	 */
	private long startTime;
	private boolean waitingForInput;
	/**
	 * Start of the current input wait, valid only while waitingForInput is true.
	 */
	private long startUiTime;
	/**
	 * Milliseconds of finished input waits, added up across setUiWait(false) calls and
	 * elapsedUiTime calls.
	 */
	private long uiTimeElapsed;
	
	/**
	 * Base64 screenshot taken at the checkpoint named last-before-upload; clear does not reset it,
	 * so it survives into later dumps.
	 */
	private String screenShot;
	
	private Map<String, InetAddress[]> visitedHosts = new HashMap<String, InetAddress[]>();
	/**
	 * One witness per addVisitedHost call, in call order, with duplicates kept.
	 */
	private List<String> witnessUrl = new LinkedList<String>();

	public TimelineTracker(Khenshin app, Context base) {
		super(app, base);
	}
	
	
	public boolean alreadyVisitedHost(String hostname){
		
		return visitedHosts.containsKey(hostname);

	}
	
	/**
	 * A repeated hostname replaces its stored addresses, but its witness is still appended again.
	 */
	public void addVisitedHost(String hostname, InetAddress[] ipAddresses, String witness){
		LogWrapper.d(TAG, "adding hostname "+hostname);
	
		for(InetAddress ip: ipAddresses){
			LogWrapper.d(TAG,"ip "+ip.getHostAddress());
		}
		
		visitedHosts.put(hostname, ipAddresses);
		witnessUrl.add(witness);
		

		
	}
	
	public void addCheckpoint(final String message, final Runnable callback) {

		final Map<String, Object> checkpoint = new HashMap<String, Object>();

		// Milliseconds since clear, kept as a Long.
		long time = System.currentTimeMillis() - startTime;
		checkpoint.put("timestamp", time);
		checkpoint.put("message", message);
		
		// get HTML and Alert
		
		long htmlStartTime = System.currentTimeMillis();
		LogWrapper.i(TAG, "htmlStartTime "+String.valueOf(htmlStartTime));
		
		// With no automaton or web client the method returns before any request, so the checkpoint
		// is never recorded and the callback never runs.
		final Automaton currentAutomaton = khenshin.currentTask.automaton;
		
		if(currentAutomaton==null)return;
		
		final WebClient webClient = currentAutomaton.webClient;
		
		if(webClient==null) return;
		
		webClient.getHtml(new JavaScriptResult(this.getClass().getName()) {
			
			boolean htmlChanged = false;
			
			@Override
			public void onResult() {
			
				Map<String, Object> html = getMapResult();

				if (html != null) {
					LogWrapper.d(TAG, "Adding new HTML source");

					Map<String, Object> htmlMap = new HashMap<String, Object>();

					htmlMap.put("source", html);
					// Milliseconds the HTML fetch took, measured from just before the request was
					// made.
					htmlMap.put("elapsed", (System.currentTimeMillis() - htmlStartTime));

					checkpoint.put("html", htmlMap);
					
					htmlChanged = true;
					
					// The screenshot is taken only when the HTML came back non-null and the
					// message matches exactly.
					if(message.equals("last-before-upload")){
						screenShot = webClient.getScreenshotAsBase64();
					}

				} else {

					LogWrapper.w(TAG, "WebClient returned null HTML!");

				}
				
				// Reread rather than reusing the outer automaton, so the alert request goes to
				// whatever automaton is current when the HTML result arrives; if it is gone, the
				// checkpoint is dropped and the callback skipped.
				final Automaton currentAutomaton = khenshin.currentTask.automaton;
				
				if(currentAutomaton==null) return;
				
				final WebClient webClient = currentAutomaton.webClient;
				
				if(webClient==null) return;

				webClient.getAlertMessage(new JavaScriptResult(this.getClass().getName()) {
					
					boolean alertChanged = false;
					
					@Override
					public void onResult() {
						// The alert is stored even when the HTML was null, so a checkpoint can
						// lack the html key.
						checkpoint.put("alert", getStringResult());

						timeline.push(checkpoint);

						// For example, the third push makes the size 3, which removes index 0 and
						// leaves the two newest checkpoints.
						if (timeline.size() > TIMELINE_SIZE) {

							timeline.remove(0);

						}

						if (callback != null) {

							callback.run();

						}
					}
				});
			
			}
		});

	}

	/**
	 * Replaces the host collections instead of emptying them, so references handed out earlier
	 * keep their old contents.
	 */
	public void clear() {

		timeline.clear();
		startTime = System.currentTimeMillis();
		waitingForInput = false;
		uiTimeElapsed = 0L;
		// clear tracked hosts
		visitedHosts = new HashMap<String, InetAddress[]>();
		witnessUrl = new LinkedList<String>();

	}
	
	/**
	 * The error element is written only when error is non-null. Any exception, such as a missing
	 * task, automaton or web client, or a checkpoint without a timestamp, is logged and null is
	 * returned.
	 */
	public String getTimelineXml(String error) {
		
		// create xml

		StringWriter writer = new StringWriter();
		XmlSerializer serializer = Xml.newSerializer();

		try {

			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "automatonDump");

			// checkpoints

			serializer.startTag("", "checkpoints");

			// Iterates from index 0 upward, so checkpoints appear oldest first.
			for (Map<String, Object> map : timeline) {

				serializer.startTag("", "checkpoint");

				if (map.containsKey("message")) {
					serializer.startTag("", "message");

					serializer.startTag("", "message");
					serializer.text(((String) map.get("message")));
					serializer.endTag("", "message");

					if (map.containsKey("info")) {
						serializer.startTag("", "info");
						serializer.text(((String) map.get("info")));
						serializer.endTag("", "info");
					}

					serializer.endTag("", "message");
				}

				if (map.containsKey("action")) {
					serializer.startTag("", "action");
					serializer.text(((String) map.get("action")));
					serializer.endTag("", "action");
				}

				if (map.containsKey("automaton")) {
					serializer.startTag("", "automaton");
					serializer.text(((String) map.get("automaton")));
					serializer.endTag("", "automaton");
				}

				serializer.startTag("", "timestamp");
				serializer.text(map.get("timestamp").toString());
				serializer.endTag("", "timestamp");

				if (map.containsKey("alert")) {
					serializer.startTag("", "alert");
					serializer.text(((String) map.get("alert")));
					serializer.endTag("", "alert");
				}

				if (map.containsKey("html")) {

					@SuppressWarnings("unchecked")
					Map<String, Object> htmlMap = (Map<String, Object>) map
							.get("html");

					serializer.startTag("", "html");

					// These stay empty strings when there is no main-frame entry or its URL cannot
					// be parsed.
					String source_url = "";
					String scheme = "";
					String host = "";

					if (htmlMap.containsKey("source")) {

						@SuppressWarnings("unchecked")
						Map<String, Object> htmlSource = (Map<String, Object>) htmlMap.get("source");

						if (htmlSource.containsKey("main-frame")) {

							try {

								@SuppressWarnings("unchecked")
								Map<String, Object> mainFrame = (Map<String, Object>) htmlSource
										.get("main-frame");
								source_url = (String) mainFrame.get("url");

								// For a main-frame URL using https, scheme becomes https and host
								// becomes the URL's host part.
								URL url = new URL(source_url);
								scheme = url.getProtocol();
								host = url.getHost();

							} catch (Exception e) {

								LogWrapper.e(TAG, e.toString());

							}

						}
					}

					serializer.startTag("", "source_url");
					serializer.text(source_url);
					serializer.endTag("", "source_url");

					serializer.startTag("", "scheme");
					serializer.text(scheme);
					serializer.endTag("", "scheme");

					serializer.startTag("", "host");
					serializer.text(host);
					serializer.endTag("", "host");

					serializer.startTag("", "elapsed");
					serializer.text(htmlMap.get("elapsed").toString());
					serializer.endTag("", "elapsed");

					serializer.startTag("", "frames");

					@SuppressWarnings("unchecked")
					Map<String, Object> sourceMap = (Map<String, Object>) htmlMap
							.get("source");

					Set<String> sourceKeys = sourceMap.keySet();

					// One frame element is written per key, in the map's iteration order; a null
					// url or source gives an empty element.
					for (String key : sourceKeys) {

						@SuppressWarnings("unchecked")
						Map<String, Object> frameMap = (Map<String, Object>) sourceMap
								.get(key);

						serializer.startTag("", "frame");

						serializer.startTag("", "name");
						serializer.text(key);
						serializer.endTag("", "name");

						serializer.startTag("", "url");

						if (frameMap.get("url") != null) {
							serializer.text(frameMap.get("url").toString());
						}

						serializer.endTag("", "url");

						serializer.startTag("", "source");

						if (frameMap.get("source") != null) {
							serializer.text(frameMap.get("source").toString());
						}

						serializer.endTag("", "source");

						serializer.endTag("", "frame");

					}

					serializer.endTag("", "frames");

					serializer.endTag("", "html");

				}

				if (map.containsKey("javascript")) {

					serializer.startTag("", "javascript");

					@SuppressWarnings("unchecked")
					Map<String, Object> javascriptMap = (Map<String, Object>) map
							.get("javascript");

					serializer.startTag("", "elapsed");
					serializer.text(javascriptMap.get("elapsed").toString());
					serializer.endTag("", "elapsed");

					@SuppressWarnings("unchecked")
					Map<String, Object> variablesMap = (Map<String, Object>) javascriptMap
							.get("variables");

					serializer.startTag("", "variables");

					Set<String> keys = variablesMap.keySet();

					for (String key : keys) {

						serializer.startTag("", "variable");

						serializer.startTag("", "key");
						serializer.text(key);
						serializer.endTag("", "key");

						serializer.startTag("", "value");
						// Each value is written through toString, so a null value throws and the
						// whole dump returns null.
						serializer.text(variablesMap.get(key).toString());
						serializer.endTag("", "value");

						serializer.endTag("", "variable");

					}

					serializer.endTag("", "variables");

					serializer.endTag("", "javascript");

				}

				serializer.endTag("", "checkpoint");

			}

			serializer.endTag("", "checkpoints");

			// payment
			serializer.startTag("", "payment");
			serializer.startTag("", "id");
			serializer.text(khenshin.currentTask.paymentExternalId);
			serializer.endTag("", "id");
			serializer.endTag("", "payment");

			// trace

			serializer.startTag("", "trace");
			serializer
					.text(khenshin.currentTask.automaton.getTrace(true, null));
			serializer.endTag("", "trace");

			// console-log

			serializer.startTag("", "console-log");
			serializer.text(khenshin.currentTask.automaton.webClient.getConsoleLog());
			serializer.endTag("", "console-log");

			// the actual automaton
			serializer.startTag("", "pay-automaton");
			serializer.startTag("", "id");
			serializer.text(khenshin.currentTask.automaton.id.toString());
			serializer.endTag("", "id");
			serializer.endTag("", "pay-automaton");
			
			// webclient last screen-shot 
			if(this.screenShot!=null){
				serializer.startTag("", "web-client-as-image");
				serializer.text(this.screenShot);
				serializer.endTag("", "web-client-as-image");
			}
			
			// the automaton's error (if any) 
			if(error != null){
				serializer.startTag("", "error");
				serializer.text(error);
				serializer.endTag("", "error");
			}
			

			// engine sources
			if (khenshin.getAutomatonsSource() != null) {
				
				serializer.startTag("", "automatons");
				serializer.text(khenshin.getAutomatonsSource());
				serializer.endTag("", "automatons");

			}

			// debug parameters
			if (khenshin.getDebugParameters() != null) {

				serializer.startTag("", "debug-parameters");

				Set<String> keys = khenshin.getDebugParameters().keySet();

				for (String key : keys) {

					String value = khenshin.getDebugParameters().get(key);

					// The email and identifier entries are replaced by the user email and username
					// parameters when those are non-null.
					if (key.equals("email")) {

						String newValue = khenshin
								.getGlobalParameterOrParameter("useremail");

						if (newValue != null) {

							value = newValue;

						}
					}

					if (key.equals("identifier")) {

						String newValue = khenshin
								.getGlobalParameterOrParameter("username");

						if (newValue != null) {

							value = newValue;

						}
					}

					// The parameter key becomes the element name, so a key that is not a valid XML
					// name makes the serializer throw and the dump return null.
					serializer.startTag("", key);
					serializer.text(value);
					serializer.endTag("", key);

				}

				serializer.endTag("", "debug-parameters");

			}
			
			// visited hosts
			serializer.startTag("", "visited-hosts");
			
			// Hosts come out in HashMap order, not in the order they were visited.
			for(String hostname : visitedHosts.keySet()){
				
				serializer.startTag("", "visited-host");
				
				serializer.startTag("", "hostname");
				serializer.text(hostname);
				serializer.endTag("", "hostname");

				serializer.startTag("", "ips");
				
				InetAddress[] ipAddresses = visitedHosts.get(hostname);
				
				String ipsCSV = "";
				
				for(int i=0;i<ipAddresses.length;i++){
					
					// Joins the addresses with commas, with no leading comma; two addresses a and
					// b give a,b, and an empty array gives an empty string.
					ipsCSV += ((i > 0) ? ","  : "") + ipAddresses[i].getHostAddress();

				}

				serializer.text(ipsCSV);
				serializer.endTag("", "ips");
								
				
				serializer.endTag("", "visited-host");
				
			}
			
			serializer.endTag("", "visited-hosts");
			
			// witness url 
			serializer.startTag("", "witness-urls");
			String wurls ="";
			for(int i=0;i<witnessUrl.size();i++)
			{
				wurls +=  ((i > 0) ? ","  : "") + witnessUrl.get(i);
			}
			serializer.text(wurls);
			serializer.endTag("", "witness-urls");
			
			// system info
			serializer.startTag("", "system-info");

			serializer.startTag("", "system");
			serializer.text("Android " + Build.VERSION.RELEASE);
			serializer.endTag("", "system");

			serializer.startTag("", "api-version");
			serializer.text(KhenshinConstants.AUTOMATON_API_VERSION);
			serializer.endTag("", "api-version");

			serializer.startTag("", "engine-version");
			// Written as versionName followed by versionCode in parentheses.
			serializer.text(getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " (" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode + ")");
			serializer.endTag("", "engine-version");

			serializer.endTag("", "system-info");

			// end file

			serializer.endTag("", "automatonDump");

			serializer.endDocument();
			
			return writer.toString();

		} catch (Exception e) {

			LogWrapper.e(TAG, "Failed to get timeline XML", e);
			
			return null;

		}
	}
	
	/**
	 * Repeated calls with the same value return early, so a second true does not restart the wait
	 * and a second false does not add the interval twice. For example, true at 5000 ms and false
	 * at 12000 ms add 7000 ms.
	 */
	public void setUiWait(boolean waitUi) {
		
		if (waitingForInput == waitUi) {
			
			LogWrapper.d(TAG, "REDUNDANT SET WAITING FOR INPUT: " + waitUi);
			
			return;
			
		}

		waitingForInput = waitUi;

		if (waitUi) {

			startUiTime = System.currentTimeMillis();

		} else {

			uiTimeElapsed += System.currentTimeMillis() - startUiTime;

		}

		LogWrapper.d(TAG, "SET WAIT UI: " + waitUi);
		LogWrapper.d(TAG, "totalTime: " + elapsedTotalTime());
		LogWrapper.d(TAG, "uiTime: " + elapsedUiTime());
		LogWrapper.d(TAG, "systemTime: " + elapsedSystemTime());
	}

	/**
	 * While a wait is open, the running interval is folded into uiTimeElapsed and startUiTime
	 * moves to now, so repeated calls count each millisecond only once. Integer division
	 * truncates: 7999 ms gives 7.
	 */
	public long elapsedUiTime() {
		
		long ret = uiTimeElapsed/1000L;
		
		if (waitingForInput) {
			
			uiTimeElapsed += System.currentTimeMillis() - startUiTime;
			
			startUiTime = System.currentTimeMillis();
			
			ret = uiTimeElapsed/1000L;
			
		}
		return ret;
	}

	/**
	 * Both terms are truncated to whole seconds separately, so the difference can be one second
	 * off the exact millisecond difference.
	 */
	public long elapsedSystemTime() {
		
		return elapsedTotalTime() - elapsedUiTime();
		
	}

	/**
	 * Counts input waits as well; for example, 20500 ms after clear this gives 20.
	 */
	public long elapsedTotalTime() {
		
		return (System.currentTimeMillis() - startTime)/1000L;
		
	}

}
