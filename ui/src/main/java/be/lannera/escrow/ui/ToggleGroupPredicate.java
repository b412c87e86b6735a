/*
 * Passes when a toggle is present and selected. Its static block makes ControlsFX validate a radio
 * button through its group's selected toggle.
 */
package be.lannera.escrow.ui;

import java.util.function.Predicate;

import javafx.scene.control.RadioButton;
import javafx.scene.control.Toggle;

import org.controlsfx.tools.ValueExtractor;

public class ToggleGroupPredicate implements Predicate<Toggle> {

	static {
		// validate radio buttons on the selected toggle of their group
		ValueExtractor.addObservableValueExtractor(
				control -> control instanceof RadioButton,
				control -> ((RadioButton) control).getToggleGroup()
						.selectedToggleProperty());
	}

	@Override
	public boolean test(Toggle toggle) {
		// A group with nothing selected yields null.
		if (null == toggle) {
			return false;
		}
		return toggle.isSelected();
	}
}
