package auth.jwt;

import com.nimbusds.jose.util.JSONObjectUtils;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

@SuppressWarnings("serial")
public final class JwtClaims implements Serializable {
	
	// Registered claim names; the resulting set is not kept
	static {
		Set<String> names = new HashSet<String>();
		names.add("iss");
		names.add("sub");
		names.add("aud");
		names.add("exp");
		names.add("nbf");
		names.add("iat");
		names.add("jti");
		Collections.unmodifiableSet(names);
	}
	
	/**
	 * Insertion-ordered, so toString emits claims in the order they were added; the map is public
	 * and can be changed directly.
	 */
	public final Map<String, Object> claims = new LinkedHashMap<String, Object>();
	
	/**
	 * Copies the entries, so later changes to the given map do not affect this instance.
	 */
	private JwtClaims(final Map<String, Object> cm) {
		claims.putAll(cm);
	}
	
	/**
	 * Registered time claims become Dates and aud always becomes a list; other keys keep the
	 * parsed value unchanged.
	 */
	public static JwtClaims parse(final String s) throws ParseException {
		
		final Map<String, Object> parsedJSON = JSONObjectUtils.parse(s);
		
		final Map<String, Object> claims = new LinkedHashMap<String, Object>();
		
		for (String name: parsedJSON.keySet()) {
			
			// Time claims are seconds multiplied by 1000 into milliseconds, e.g. exp 1500000000
			// becomes a Date of 1500000000000 ms.
			if (name.equals("iss"))
				claims.put("iss", JSONObjectUtils.getString(parsedJSON, "iss"));
			else if (name.equals("sub"))
				claims.put("sub", JSONObjectUtils.getString(parsedJSON, "sub"));
			
			else if (name.equals("aud")) {
				
				List<String> audList = null;
				
				Object audValue = parsedJSON.get("aud");
				
				// An aud of any other type, such as a number, is not stored at all.
				if (audValue instanceof String) {
					// Single string
					audList = new ArrayList<String>();
					audList.add(JSONObjectUtils.getString(parsedJSON, "aud"));
					claims.put("aud", audList);
					
				} else if (audValue instanceof List<?>) {
					audList = JSONObjectUtils.getStringList(parsedJSON, "aud");
					claims.put("aud", audList);
				} else if (audValue == null) {
					claims.put("aud", null);
				}
			}
			else if (name.equals("exp"))
				claims.put("exp", new Date(JSONObjectUtils.getLong(parsedJSON, "exp") * 1000l));
			else if (name.equals("nbf"))
				claims.put("nbf", new Date(JSONObjectUtils.getLong(parsedJSON, "nbf") * 1000l));
			else if (name.equals("iat"))
				claims.put("iat", new Date(JSONObjectUtils.getLong(parsedJSON, "iat") * 1000l));
			else if (name.equals("jti"))
				claims.put("jti", JSONObjectUtils.getString(parsedJSON, "jti"));
			else {
				// Custom claim
				claims.put(name, parsedJSON.get(name));
			}
		}
		
		return new JwtClaims(claims);
	}
	
	/**
	 * Gets the specified custom or registered claim as a list of strings.
	 * 
	 * @param name The name of the claim.
	 * 
	 * @return The claim value as a list of strings, empty list if empty, 
	 *         {@code null} if not specified.
	 * 
	 * @throws ParseException If the claim value isn't a valid JSON string 
	 *                        array.
	 */
	public List<String> getStringListClaim(final String name)
		throws ParseException {
		
		String[] array = null;
		
		if (claims.get(name) == null)
			array = null;
		else {
			List<?>listObj;
			try {
				// The cast, not the lookup, rejects a non-list value; it is rethrown as
				// ParseException with offset 0.
				listObj = (List<?>)claims.get(name);
			} catch (ClassCastException e) {
				throw new ParseException("The \"" + name + "\" claim is not a list / JSON array", 0);
			}
			
			array = new String[listObj.size()];
			for (int i=0; i < array.length; i++) {
				try {
					// Each element must be a String; a null element passes because casting null
					// always succeeds.
					array[i] = (String)listObj.get(i);
				} catch (ClassCastException e) {
					throw new ParseException("The \"" + name + "\" claim is not a list / JSON array of strings", 0);
				}
			}
		}
		
		if (array == null)
			return null;
		
		// Read-only view over a fresh array, so later changes to the claims map do not show
		// through.
		return Collections.unmodifiableList(Arrays.asList(array));
	}
	
	
	/**
	 * Returns {@code true} if the specified object equals these JWT
	 * claims.
	 *
	 * @return {@code true} on equality, else {@code false}.
	 */ 
	@Override
	public boolean equals(Object object) {
		
		if (this == object)
			return true;
		
		if (! (object instanceof JwtClaims))
			return false;
		
		// Uses Map equality, so insertion order does not affect the result.
		return Objects.equals(claims, ((JwtClaims)object).claims);
	}
	
	
	@Override
	public int hashCode() {
		// Consistent with equals, since both depend only on the claim map.
		return Objects.hash(claims);
	}
	
	
	/**
	 * Returns the JSON representation of these JWT claims.
	 * Date timestamps are represented as seconds since the epoch.
	 *
	 * @return The JWT claims as a JSON string.
	 */
	@Override
	public String toString() {
		
		Map<String, Object> o = new LinkedHashMap<String, Object>();
		
		// Null values are left out, so a null claim and an absent one serialise the same.
		for (Map.Entry<String,Object> en: claims.entrySet()) {
			
			if (en.getValue() instanceof Date) {
				Date dateValue = (Date)en.getValue();
				// Integer division truncates, e.g. 1500000000999 ms becomes 1500000000 seconds.
				long secondsSinceEpoch = dateValue.getTime() / 1000;
				o.put(en.getKey(), secondsSinceEpoch);
			} else if ("aud".equals(en.getKey())) {
				List<String> audList = null;
				
				// Because the map is public, aud may hold a String put there directly; it is still
				// emitted.
				Object obj = claims.get("aud");
				
				if (obj instanceof String) {
					audList = Collections.singletonList((String)obj);

				} else {
					try {
						List<String> stringList = getStringListClaim("aud");
						audList = stringList != null
								? Collections.unmodifiableList(stringList)
								: Collections.<String>emptyList();
					} catch (ParseException p) {
						// A malformed aud list is dropped from the output instead of making
						// toString fail.
						audList = Collections.emptyList();
					}	
				}
				
				// An empty aud is omitted; one audience is written as a plain string, two or more
				// as an array.
				if (audList != null && ! audList.isEmpty()) {
					if (audList.size() == 1)
						o.put("aud", audList.get(0)); // Single string
					else {
						ArrayList jsonArray = new JSONArray();
						jsonArray.addAll(audList);
						o.put("aud", jsonArray);
					}
				}
			} else if (en.getValue() != null)
				o.put(en.getKey(), en.getValue());
		}
		
		return JSONObject.toJSONString(o);
	}
}
