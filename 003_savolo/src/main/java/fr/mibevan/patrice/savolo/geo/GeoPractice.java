/*
 * Describes one geography practice tied to a card name. The card's rules and parts are loaded from
 * data/<cardName>.txt on first use and cached behind a SoftReference, so the garbage collector may
 * drop them and a later call loads them again. The factory methods create the settings controller
 * and the learn and play controllers; learn and play share GeoPlayController and differ only in
 * its mode flag.
 */
package fr.mibevan.patrice.savolo.geo;

import fr.mibevan.patrice.savolo.spi.Environment;
import fr.mibevan.patrice.savolo.spi.Practice;
import fr.mibevan.patrice.savolo.spi.QuestionSelector;
import fr.mibevan.patrice.savolo.spi.ViewController;

import java.lang.ref.SoftReference;
import java.util.List;

import javafx.scene.control.Button;

import org.jspecify.annotations.Nullable;

public class GeoPractice implements Practice
{
    private final GeoThema thema;
    private final String name;
    private final String cardName;

    /**
     * This is null until the first getResources call.
     */
    private @Nullable SoftReference<GeoResources> resourcesRef = null;

    GeoPractice(GeoThema thema, String name, String cardName)
    {
        this.thema = thema;
        this.name = name;
        this.cardName = cardName;
    }

    @Override
    public GeoThema getThema() { return thema; }

    @Override
    public String toString() { return name; }

    String getCardName() { return cardName; }


    List<GeoResources.GeoRule> getRules() { return getResources().rules; }

    List<GeoResources.Part> getParts() { return getResources().parts; }

    private GeoResources getResources()
    {
        // The field and its referent are each read once into locals, so the referent cannot be
        // cleared between the null check and its use.
        SoftReference<GeoResources> resRef = resourcesRef;
        GeoResources resources =  (resRef!=null) ? resRef.get() : null;
        if (resources != null) { return resources; }
        // A reload builds new rule and part objects and replaces the cached reference.
        resources = GeoResources.loadResources("data/" + cardName + ".txt");
        resourcesRef = new SoftReference<>(resources);
        return resources;
    }

    @Override
    public ViewController createConfigController(Environment environment, Button okButton)
    {
        return new GeoConfigController(this, environment, okButton);
    }

    @Override
    public ViewController createLearnController(Environment environment, QuestionSelector questionSelector)
    {
        return new GeoPlayController(this, environment, questionSelector, false);
    }

    @Override
    public ViewController createPlayController(Environment environment, QuestionSelector questionSelector)
    {
        return new GeoPlayController(this, environment, questionSelector, true);
    }

    @Override
    public double getGrade(double sec)
    {
        // The grade falls by half a point per second from 23 and is clamped to the range 0 to 20.
        // For example, 6 s or less gives 20, 10 s gives 18, and 46 s or more gives 0.
        return Math.clamp(23.0 - sec * 0.5, 0.0, 20.0);
    }

}
