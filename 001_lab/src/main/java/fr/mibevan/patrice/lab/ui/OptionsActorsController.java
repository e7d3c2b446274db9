package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.ActorConfig;
import fr.mibevan.patrice.lab.config.ActorsConfig;
import fr.mibevan.patrice.lab.config.KeyCodesConfig;
import fr.mibevan.patrice.lab.config.PlayCommand;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Parent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

/**
 * Controleur pour la configuration des acteurs.
 */
class OptionsActorsController {
    /**
     * La configuration globale des acteurs.
     */
    private final ActorsConfig actorsConfig;
    /**
     * La vue qu'on retourne via {@link #getView()}.
     */
    private final BorderPane view = new BorderPane();
    /**
     * Un controleur par acteur configuré.
     */
    private final List<OptionsActorController> actorControllers = new ArrayList<>();
    /**
     * La liste des codes des images déjà utilisées par les acteurs.
     * Cette liste est transmise aux controleurs des acteurs pour préparer la modal de sélection d'image.
     *
     * @see OptionsActorController#createView(boolean)
     */
    private final ObservableList<String> usedImageNames = FXCollections.observableArrayList();
    /**
     * La liste des couleurs déjà utilisées par les acteurs.
     * Cette liste est transmise aux controleurs des acteurs pour préparer la modal de sélection de couleurs.
     *
     * @see OptionsActorController#createView(boolean)
     */
    private final ObservableList<Color> usedColors = FXCollections.observableArrayList();

    /**
     * Construction du controleur de configuration des acteurs.
     *
     * @param context       Le contexte de l'application
     * @param isIdle        Indique si une partie est démarrée ou non
     * @param keyCodesConfig Les jeux de touches manuels configurées
     */
    OptionsActorsController(Context context, boolean isIdle, KeyCodesConfig keyCodesConfig) {
        // The live actors configuration. The sub-controllers write into its ActorConfig instances
        // only on OK.
        actorsConfig = context.getConfig().getActorsConfig();
        createView(isIdle, context.getImageManager(), keyCodesConfig);
    }

    /**
     * Création de la vue.
     * @param isIdle Indique si une partie est démarrée ou non
     * @param imageManager Le gestionnaire d'images (à transmettre aux controleurs des acteurs)
     * @param keyCodesConfig Les jeux de touches manuels configurées
     */
    void createView(boolean isIdle, ImageManager imageManager, KeyCodesConfig keyCodesConfig) {
        view.getStyleClass().addAll("border-pane", "actors-options");

        VBox vbox = new VBox();
        vbox.getStyleClass().addAll("vbox");
        view.setCenter(vbox);

        // Each actor controller receives this controller, and its constructor fills usedImageNames
        // and usedColors. Both lists are complete only after the loop has finished.
        for (ActorConfig actorConfig : actorsConfig) {
            OptionsActorController actorEntry = new OptionsActorController(this, actorConfig, isIdle, imageManager, keyCodesConfig);
            actorControllers.add(actorEntry);
            vbox.getChildren().add(actorEntry.getView());
            // The listener is added after the actor's controller has set its initial value, so
            // building the view never causes a swap.
            actorEntry.getPlayCommandProperty().addListener(this::onPlayCommandChange);
        }
    }

    /**
     * Gestionnaire d'évènements pour les ChangeListener des combobox des commandes de déplacement des acteurs.
     * Un jeu de touches manuel ne peut être affecté qu'à un seul acteur : quand l'utilisateur le sélectionne,
     * l'acteur qui l'utilisait déjà reçoit l'ancienne commande de l'acteur modifié.
     * @param sourceProperty Propriété source de l'évènement
     * @param oldPlayCommand Ancienne commande de déplacement
     * @param newPlayCommand Nouvelle commande de déplacement
     */
    private void onPlayCommandChange(ObservableValue<? extends PlayCommand> sourceProperty,
                                     PlayCommand oldPlayCommand, PlayCommand newPlayCommand) {
        // Example: actor A holds manual set 0 and actor B holds auto. When B picks set 0, A
        // receives auto. Setting A's value fires this handler again, with auto as the new value,
        // and that call stops at this test. When the old value is another manual set, the second
        // call finds no other holder, since B has just left it.
        if (newPlayCommand.isManual()) {
            actorControllers.stream()
                    .map(OptionsActorController::getPlayCommandProperty)
                    .filter(vp -> vp != sourceProperty && vp.getValue() == newPlayCommand)
                    .findFirst()
                    .ifPresent(vp -> vp.setValue(oldPlayCommand));
        }
    }

    Parent getView() {
        return view;
    }

    ObservableList<String> getUsedImageNames() {
        return usedImageNames;
    }

    ObservableList<Color> getUsedColors() {
        return usedColors;
    }

    /**
     * Cloture de la modale d'options nous invite à appliquer les modifications faites sur la configuration des acteurs.
     * Le controleur de configuration des acteurs ayant lui aussi ses sous-controleurs, nous appliquons ces derniers à
     * leur tour.
     */
    void onOK() {
        // Each actor writes its own fields into its ActorConfig, in the order the actors were
        // configured.
        for (OptionsActorController actorEntry : actorControllers) {
            actorEntry.onOK();
        }
    }
}
