/*
 * Holds one conjugation item. The verb and the full sentence go to SimpleQuestion, and the person
 * and the sentence split around the answer are kept here. E.g. begin "nous ", answer "mangeons",
 * end " vite" give "nous mangeons vite".
 */
package fr.mibevan.patrice.savolo.conjug;

import fr.mibevan.patrice.savolo.spi.SimpleQuestion;

public final class ConjugQuestion extends SimpleQuestion {
    private final String person;
    private final String beginText;
    private final String expectedText;
    private final String endText;

    public ConjugQuestion(String verb, String person, String beginText, String expectedText, String endText) {
        super(verb, beginText + expectedText + endText);
        this.person = person;
        this.beginText = beginText;
        this.expectedText = expectedText;
        this.endText = endText;
    }

    String getPerson() {
        return person;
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
