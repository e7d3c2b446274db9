package fr.mibevan.patrice.savolo.biz;

import fr.mibevan.patrice.savolo.spi.Practice;

/**
 * Identifies a practice by the interned ids of its theme's text and its own text.
 */
public record ThemaPractice(int thema, int practice) {

    public static ThemaPractice create(Practice practice, Stores stores) {
        return new ThemaPractice(stores.getId(practice.getThema().toString()), stores.getId(practice.toString()));
    }
}
