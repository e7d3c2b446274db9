/*
 * Offers the arithmetic theme with twelve practices and their help page. Each practice pairs a
 * display name with a builder that splits an equation into text before the blank, the expected
 * number and text after it. Names and messages come from one shared resource bundle, which
 * OperQuestion also uses. The help page is read as UTF-8 from a resource next to the class, and
 * the theme name is shown instead when it is missing or cannot be read.
 */
package fr.mibevan.patrice.savolo.oper;

import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.Thema;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Arithmetic operations on the tables. */
public class OperThema implements Thema {
	private static final Logger LOGGER = LogManager.getLogger(OperThema.class);

	/**
	 * OperQuestion uses this bundle to name rules, so the key practice.rule.name.format has to
	 * exist here.
	 */
	static final ResourceBundle I18N = ResourceBundle.getBundle("fr.mibevan.patrice.savolo.oper.data.i18n");

	/**
	 * op2 is always the table and op1 the other operand. Subtraction and division are built from a
	 * sum or product so the answers stay whole numbers: sub with op1=3, op2=4 gives "7-4="
	 * expecting "3", and div gives "12/4=" expecting "3". The L forms blank the left operand, so
	 * addL gives blank "+4=7". The R forms put the blank after the first part, so addR gives "4+"
	 * blank "=7" and subR gives "7-" blank "=4", both expecting 3.
	 */
	private final List<Practice> practices = List.of(
			new OperPractice(this, I18N.getString("practice.add.name"),
					(op1, op2) -> new OperQuestion(op2, op1 + "+" + op2 + "=", String.valueOf(op1 + op2), "")),
			new OperPractice(this, I18N.getString("practice.sub.name"),
					(op1, op2) -> new OperQuestion(op2, (op1 + op2) + "-" + op2 + "=", String.valueOf(op1), "")),
			new OperPractice(this, I18N.getString("practice.mult.name"),
					(op1, op2) -> new OperQuestion(op2, op1 + "*" + op2 + "=", String.valueOf(op1 * op2), "")),
			new OperPractice(this, I18N.getString("practice.div.name"),
					(op1, op2) -> new OperQuestion(op2, (op1 * op2) + "/" + op2 + "=", String.valueOf(op1), "")),
			new OperPractice(this, I18N.getString("practice.addL.name"),
					(op1, op2) -> new OperQuestion(op2, "", String.valueOf(op1), "+" + op2 + "=" + (op1 + op2))),
			new OperPractice(this, I18N.getString("practice.addR.name"),
					(op1, op2) -> new OperQuestion(op2, op2 + "+", String.valueOf(op1), "=" +(op1 + op2))),
			new OperPractice(this, I18N.getString("practice.subL.name"),
					(op1, op2) -> new OperQuestion(op2, "", String.valueOf(op1 + op2), "-" + op2 + "=" + op1)),
			new OperPractice(this, I18N.getString("practice.subR.name"),
					(op1, op2) -> new OperQuestion(op2, (op1 + op2) + "-", String.valueOf(op1), "=" + op2)),
			new OperPractice(this, I18N.getString("practice.multL.name"),
					(op1, op2) -> new OperQuestion(op2, "", String.valueOf(op1), "*" + op2 + "=" + op1 * op2)),
			new OperPractice(this, I18N.getString("practice.multR.name"),
					(op1, op2) -> new OperQuestion(op2, op2 + "*", String.valueOf(op1), "=" + op1 * op2)),
			new OperPractice(this, I18N.getString("practice.divL.name"),
					(op1, op2) -> new OperQuestion(op2, "", String.valueOf(op1 * op2), "/" + op2 + "=" + op1)),
			new OperPractice(this, I18N.getString("practice.divR.name"),
					(op1, op2) -> new OperQuestion(op2, (op1 * op2) + "/", String.valueOf(op1), "=" + op2))
	);

	@Override
	public String toString() {
		return I18N.getString("thema.name");
	}

	@Override
	public List<Practice> getPractices() {
		return practices;
	}

	@Override
	public String getHelpContent() {
		// A missing resource gives null rather than an exception, so that case is logged
		// separately before falling back.
		try (InputStream is = getClass().getResourceAsStream("data/help.html")) {
			if (is != null) {
				BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
				// Joins the lines with "\n", so original line endings are normalized and there is
				// no trailing newline.
				return br.lines().collect(Collectors.joining("\n"));
			}
			LOGGER.error("Help page not found for thema {}", this);
		} catch (IOException exc) {
			LOGGER.error("Error reading help page for thema {}", this, exc);
		}
		return toString();
	}
}
