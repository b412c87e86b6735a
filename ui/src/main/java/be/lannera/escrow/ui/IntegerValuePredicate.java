package be.lannera.escrow.ui;

import java.util.function.Predicate;

/**
 * Accepts a string only if it parses as an int, e.g. "365".
 */
public class IntegerValuePredicate implements Predicate<String> {

	@Override
	public boolean test(String value) {
		if (null == value) {
			return false;
		}
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
