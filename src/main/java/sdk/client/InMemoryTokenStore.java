/*
 * Keeps one access token per client id in a map guarded by the instance lock, so one client's
 * interceptors can read and replace it from different threads.
 */
package sdk.client;

import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.util.HashMap;
import java.util.Map;

public class InMemoryTokenStore {

	private HashMap<String,AccessToken> storage;
	
	public InMemoryTokenStore() {
		this.storage = new HashMap<>();
	}
	
	public synchronized void save(String id, AccessToken token) {
		storage.put(id, token);
	}
	
	public synchronized AccessToken getTokenFor(String id) {
		return storage.get(id);
	}
	
	public synchronized String findTokenId(String jwt) {
		if(jwt == null)
			return null;
		
		for (Map.Entry<String, AccessToken> entry : storage.entrySet()) {
			// A linear scan that compares raw token strings and returns the first matching id, or
			// null.
			if(entry.getValue().getValue().equals(jwt))
				return entry.getKey();
		}
		
		return null;
	}
	
	public synchronized void remove(String id) {
		storage.remove(id);
	}
}
