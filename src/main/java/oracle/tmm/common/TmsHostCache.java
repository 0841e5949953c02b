/*
 * Decides whether a URL's host resolves in DNS and caches the answer per host name for the life of
 * the class. Failures are cached as well, so later checks for the same host skip the lookup.
 */
package oracle.tmm.common;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

public class TmsHostCache {
	
	private static ConcurrentHashMap<String,Boolean> tmsHostReachable = new ConcurrentHashMap<String,Boolean>();
	
	public static boolean checkTmsHostReachable(String url) {
		
		return (isDnsLookUpSuccess(url));
				
	}

	private static boolean isDnsLookUpSuccess(String url) {
		
		
		
		boolean reachable = false;
		String host = TmsHostCache.parseHostname(url);
		// A URL that cannot be parsed gives false and is not cached.
		if (host ==null)
			return false;
		// A cached false is returned just like a cached true, so a host that failed once is not
		// looked up again.
		if(tmsHostReachable.containsKey(host))
			return tmsHostReachable.get(host).booleanValue();
		
		try {
			InetAddress addrs[] = InetAddress.getAllByName(host);
			// Resolution succeeds if it returns at least one address, and UnknownHostException
			// counts as unreachable.
			reachable = (addrs.length !=0);
		}catch(UnknownHostException ex) {
			
			reachable = false;
			
		}
		tmsHostReachable.put(host, reachable);
		return reachable;
	}

	private static String parseHostname(String url) {
		try {
			URL parsedUrl = new URL(url);
			return parsedUrl.getHost();
		}catch(MalformedURLException ex) {
			return null;
		}	
	}
}
