/*
 * A question for one card part under one rule: the rule name and expected response text go to
 * SimpleQuestion, and the part and rule are kept for formatting and answer checks.
 */
package fr.mibevan.patrice.savolo.geo;

import fr.mibevan.patrice.savolo.spi.SimpleQuestion;

public final class GeoQuestion extends SimpleQuestion
{
    private final GeoResources.Part part;
    private final GeoResources.GeoRule rule;

    GeoQuestion(GeoResources.GeoRule rule, String responseText, GeoResources.Part part)
    {
        super(rule.ruleName(), responseText);
        this.rule = rule;
        this.part = part;
    }

    GeoResources.Part getPart() { return part; }

    GeoResources.GeoRule getGeoRule() { return rule; }

}
