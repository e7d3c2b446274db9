/*
 * Describes one practice over tables 1 to 10. It holds its theme, display name and a builder that
 * turns an operand pair into a question. It creates the config, learn and play controllers,
 * passing itself so they share its table range and builder. Learn and play differ only in the flag
 * passed to the play controller.
 */
package fr.mibevan.patrice.savolo.oper;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.util.stream.IntStream;

import javafx.scene.control.Button;

/** Practice of one operation over the tables. */
public class OperPractice implements Practice {
	private static final int MIN = 1;
	private static final int MAX = 10;

	private final OperThema thema;
	private final String name;
	private final QuestionBuilder questionBuilder;

	OperPractice(OperThema thema, String name, QuestionBuilder questionBuilder) {
		this.thema = thema;
		this.name = name;
		this.questionBuilder = questionBuilder;
	}

	@Override
	public OperThema getThema() {
		return thema;
	}

	@Override
	public String toString() {
		return name;
	}

	QuestionBuilder getQuestionBuilder() {
		return questionBuilder;
	}

	/**
	 * Tables 1 to 10 inclusive; the config and the question list both use this range, so changing
	 * it changes both.
	 */
	IntStream tableStream() {
		return IntStream.rangeClosed(MIN, MAX);
	}

	@Override
	public ViewController createConfigController(Environment environment, Button okButton) {
		return new OperConfigController(this, environment, okButton);
	}

	@Override
	public ViewController createLearnController(Environment environment, QuestionSelector questionSelector) {
		return new OperPlayController(this, environment, questionSelector, false);
	}

	@Override
	public ViewController createPlayController(Environment environment, QuestionSelector questionSelector) {
		return new OperPlayController(this, environment, questionSelector, true);
	}

	@Override
	public double getGrade(double sec) {
		// Falls by half a point per second from 22 and is kept between 0 and 20: 4 s gives 20, 10
		// s gives 17, and 44 s or more gives 0.
		return Math.clamp(22.0 - sec * 0.5, 0, 20);
	}

	/**
	 * op2 is the table the question belongs to, and op1 runs over the whole range.
	 */
	interface QuestionBuilder {
		OperQuestion buildQuestion(int op1, int op2);
	}
}
