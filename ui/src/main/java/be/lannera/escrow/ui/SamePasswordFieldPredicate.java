package be.lannera.escrow.ui;

import java.util.function.Predicate;

import javafx.scene.control.PasswordField;

/**
 * Accepts a value only if it equals the current text of the given password field.
 */
public class SamePasswordFieldPredicate implements Predicate<String> {

	private final PasswordField passwordField;

	public SamePasswordFieldPredicate(PasswordField passwordField) {
		this.passwordField = passwordField;
	}

	@Override
	public boolean test(String value) {
		return this.passwordField.getText().equals(value);
	}
}
