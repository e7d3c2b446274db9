/*
 * A question shown as a sentence with a blank, where the expected text fills the gap between begin
 * and end. The parent receives a rule name formatted with the table and the full sentence.
 */
package fr.mibevan.patrice.savolo.oper;

import fr.mibevan.patrice.savolo.spi.SimpleQuestion;

import java.text.MessageFormat;

/** Operation question. */
final class OperQuestion extends SimpleQuestion {
	private final String beginText;
	private final String expectedText;
	private final String endText;

	public OperQuestion(int table, String beginText, String expectedText, String endText) {
		// The table number fills the rule name format, and the sentence is the three parts joined
		// without spaces.
		super(MessageFormat.format(OperThema.I18N.getString("practice.rule.name.format"), table),
				beginText + expectedText + endText);
		this.beginText = beginText;
		this.expectedText = expectedText;
		this.endText = endText;
	}

	String getBeginText() {
		return beginText;
	}

	String getExpectedText() {
		return expectedText;
	}

	String getEndText() {
		return endText;
	}
}
