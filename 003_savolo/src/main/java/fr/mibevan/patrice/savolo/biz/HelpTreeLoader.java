package fr.mibevan.patrice.savolo.biz;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.TreeItem;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/// Chargement de l'arbre de l'aide.
public class HelpTreeLoader {

  private static final Logger LOGGER =
      LogManager.getLogger(HelpTreeLoader.class);

  /// Élément de l'arbre de l'aide.
  ///
  /// @param text Texte de l'élément
  /// @param urlString URL du fichier HTML associé
  public static record HelpItem(String text, String urlString) {

    /// Retourne le contenu de l'élément.
    ///
    /// Le contenu d'un élément est son texte.
    @Override
    public String toString() {
      return text;
    }
  }

  private final Class<?> baseClass;
  private final TreeCreator<HelpItem> treeCreator;

  /// Charge le fichier `resourceName` contenu dans le module de `baseClass`.
  ///
  /// Le fichier chargé contient quatre colonnes séparées par des points-virgules.
  ///
  /// 1. Profondeur dans l'arbre (préfixe d'un nombre de tirets correspondant à la profondeur)
  /// 2. Texte de l'entrée du menu
  /// 3. Nom de la ressource contenant la page de l'aide
  /// 4. Partie optionnelle ajoutée à l'URL donnée par la colonne précédente
  ///
  ///
  ///
  /// @param baseClass    Indicateur du module contenant la ressource à charger
  /// @param resourceName Nom du fichier de ressource contenant les entrées de l'aide
  public static TreeItem<HelpItem> load(Class<?> baseClass,
      String resourceName) {
    // An item with empty text and URL is passed as the default value for entries the TreeCreator
    // creates.
    var loader = new HelpTreeLoader(baseClass, new HelpItem("", ""));
    loader.loadFrom(resourceName);
    return loader.treeCreator.getRoot();
  }

  /// Constructeur.
  ///
  /// @param resourceClass Indicateur du module contenant la ressource à charger
  /// @param defaultValue  Valeur servant à créer les entrées de l'arbre
  private HelpTreeLoader(Class<?> resourceClass, HelpItem defaultValue) {
    this.baseClass = resourceClass;
    this.treeCreator = new TreeCreator<>(defaultValue);
  }

  /// Charge et décode un fichier de ressource basée sur `baseClass`.
  ///
  /// @param resourceName Nom de la ressource à charger
  private void loadFrom(String resourceName) {
    try (var is = baseClass.getResourceAsStream(resourceName)) {
      if (is == null) {
        LOGGER.error("Missing resource {}", resourceName);
      } else {
        // lines() wraps read errors in UncheckedIOException, hence the second exception type in
        // the catch.
        new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8)).lines()
            .forEach(this::decode);
      }
    } catch (IOException | UncheckedIOException exc) {
      LOGGER.error("Error while reading resource {}", resourceName, exc);
    }
  }

  /// Décode et enregistre une ligne `line` du fichier.
  ///
  /// @param line La ligne à traiter
  private void decode(String line) {
    // The limit of 4 keeps further semicolons inside the last column. It also keeps a trailing
    // empty column, so "-;Text;page.html;" still gives four parts.
    String[] parts = line.split(";", 4);
    if (parts.length != 4) {
      LOGGER.error("{} columns found instead of 4 in \"{}\"", parts.length,
          line);
    } else {
      // The name is resolved relative to baseClass, following Class.getResource rules.
      var resourceURL = baseClass.getResource(parts[2]);
      if (resourceURL == null) {
        LOGGER.error("No resource found for \"{}\" in \"{}\"",
            parts[2], line);
      } else {
        // The fourth column is appended as-is to the URL text, for example "#intro". If the result
        // is not a valid URI, the unmodified page URL is kept.
        if (!parts[3].isEmpty()) {
          try {
            resourceURL = new URI(resourceURL + parts[3]).toURL();
          } catch (URISyntaxException | MalformedURLException e) {
            LOGGER.warn("Ignoring bad fragment \"{}\" in \"{}\"",
                parts[3], line);
          }
        }
        // Depth is the full length of the first column, so "--" gives depth 2. That column must
        // therefore hold only dashes.
        treeCreator.addItem(parts[0].length(),
            new HelpItem(parts[1], resourceURL.toString()));
      }
    }
  }

}
