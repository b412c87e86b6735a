/*
 * Accepts a string only if Bouncy Castle parses it as an X.500 name; null and malformed names
 * fail.
 */
package be.lannera.escrow.ui;

import java.util.function.Predicate;

import org.bouncycastle.asn1.x500.X500Name;

public class X500NameValuePredicate implements Predicate<String> {

	@Override
	public boolean test(String value) {
		if (null == value) {
			return false;
		}
		try {
			new X500Name(value);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
