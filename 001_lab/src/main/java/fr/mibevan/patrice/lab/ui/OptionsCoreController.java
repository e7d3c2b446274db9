/*
 * Builds the core options pane, which is a two-by-two grid of sliders for actor size, moving
 * difficulty, gadget frequency and boxed gadgets, with a titled split pane below them whose
 * divider positions encode the gadget proportions. The constructor reads every initial value from
 * the CoreConfig and builds all controls at once. The sliders and the split pane are kept in
 * fields so that onOK can later read them and write them back into the same CoreConfig. Gadget
 * proportions pass through ProportionPositionConverter in both directions: as cumulative divider
 * positions on the way in, and as differences between positions on the way out.
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.CoreConfig;
import fr.mibevan.patrice.lab.game.Gadget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.DoubleStream;

import javafx.scene.Parent;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.SplitPane;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;

class OptionsCoreController {
    /**
     * Each list supplies, in list order, the graphic-only labels that createImageSlider gives to
     * one slider.
     */
    private static final List<String> ACTOR_SIZE_IMAGE_NAMES = List.of("elemsize1.png", "elemsize32.png", "elemsize64.png");
    private static final List<String> GADGET_FREQ_IMAGE_NAMES = List.of("gadfreq0.png", "gadfreq50.png", "gadfreq100.png");
    private static final List<String> MOVING_DIFF_IMAGE_NAMES = List.of("movdif0.png", "movdif50.png", "movdif100.png");
    private static final List<String> BOXED_GADGET_IMAGE_NAMES = List.of("boxgad0.png", "boxgad50.png", "boxgad100.png");

    private final Context context;
    private final GridPane view = new GridPane();
    private final CoreConfig coreConfig;

    private LabSliderController elemSizeSlider;
    private LabSliderController movingDiffSlider;
    private LabSliderController gadgetFreqSlider;
    private LabSliderController boxedGadgetSlider;

    private final SplitPane splitPane = new SplitPane();

    OptionsCoreController(Context context, CoreConfig coreConfig) {
        this.context = context;
        this.coreConfig = coreConfig;
        createView();
    }

    /**
     * Runs once, from the constructor; the sliders fill grid cells (column, row) (0,0), (1,0),
     * (0,1) and (1,1), and the gadget panel takes row 2.
     */
    void createView() {
        ImageManager imageManager = context.getImageManager();
        view.getStyleClass().addAll("grid-pane", "core-options");

        elemSizeSlider = createImageSlider(imageManager, "options.tab.core.elementSize.label",
                coreConfig.getActorSize(), CoreConfig.MIN_ACTOR_SIZE, CoreConfig.MAX_ACTOR_SIZE,
                ACTOR_SIZE_IMAGE_NAMES);
        view.add(elemSizeSlider.getView(), 0, 0);

        movingDiffSlider = createImageSlider(imageManager, "options.tab.core.movingDiff.label",
                coreConfig.getMovingDifficulty(), CoreConfig.MIN_MOVING_DIFF, CoreConfig.MAX_MOVING_DIFF,
                MOVING_DIFF_IMAGE_NAMES);
        view.add(movingDiffSlider.getView(), 1, 0);

        gadgetFreqSlider = createImageSlider(imageManager, "options.tab.core.gadgetFreq.label",
                coreConfig.getGadgetFrequency(), CoreConfig.MIN_GADGET_FREQ, CoreConfig.MAX_GADGET_FREQ,
                GADGET_FREQ_IMAGE_NAMES);
        view.add(gadgetFreqSlider.getView(), 0, 1);

        boxedGadgetSlider = createImageSlider(imageManager, "options.tab.core.boxedGadget.label",
                coreConfig.getBoxedGadget(), CoreConfig.MIN_BOXED_GADGET, CoreConfig.MAX_BOXED_GADGET,
                BOXED_GADGET_IMAGE_NAMES);
        view.add(boxedGadgetSlider.getView(), 1, 1);

        TitledPane gadgetPanel = new TitledPane();
        gadgetPanel.getStyleClass().addAll("titled-pane", "gadgets-proportions");
        gadgetPanel.setText(Resources.I18N.getString("options.tab.core.gadgetProportions.label"));
        gadgetPanel.setContent(splitPane);

        // Adds one split pane section per gadget, in INTERESTING_GADGETS order, so n gadgets give
        // n-1 dividers; the positions set below match these sections only if the stored
        // proportions hold one entry per gadget.
        for (Gadget gadget: Gadget.INTERESTING_GADGETS) {
            Label label = new Label("", new ImageView(imageManager.getImage32(gadget.getImageName())));
            // A zero minimum width lets the label, and so its section, shrink as far as a divider
            // is dragged, instead of stopping at the icon width.
            label.setMinWidth(0);
            label.setTooltip(new Tooltip(Resources.I18N.getString(gadget.getI18nKey())));
            splitPane.getItems().add(new BorderPane(label));
        }
        // Dividers are set only after all sections exist, because their count follows the number
        // of items.
        splitPane.setDividerPositions(ProportionPositionConverter.toPos(coreConfig.getGadgetProportions()));

        // The panel spans both columns, and the two 50% constraints keep the two slider columns
        // equal in width.
        GridPane.setColumnSpan(gadgetPanel, 2);
        ColumnConstraints gadgetPanelColumn1 = new ColumnConstraints();
        gadgetPanelColumn1.setPercentWidth(50.0);
        ColumnConstraints gadgetPanelColumn2 = new ColumnConstraints();
        gadgetPanelColumn2.setPercentWidth(50.0);
        view.getColumnConstraints().addAll(gadgetPanelColumn1, gadgetPanelColumn2);
        view.add(gadgetPanel, 0, 2);
    }

    Parent getView() {
        return view;
    }

    /**
     * Slider values are doubles cast to int, which drops the fraction (31.9 becomes 31); divider
     * positions are turned back into one proportion per section.
     */
    void onOK() {
        coreConfig.setActorSize((int) elemSizeSlider.getValue());
        coreConfig.setMovingDifficulty((int) movingDiffSlider.getValue());
        coreConfig.setGadgetFrequency((int) gadgetFreqSlider.getValue());
        coreConfig.setBoxedGadget((int) boxedGadgetSlider.getValue());
        coreConfig.setGadgetProportions(ProportionPositionConverter.toProp(splitPane.getDividerPositions()));
    }

    // Converts between gadget proportions and cumulative split pane divider positions
    private static class ProportionPositionConverter {
        /**
         * Running total shared by one stream pipeline. Both converters rely on the sequential
         * stream from Arrays.stream calling map in element order, and each call makes a fresh
         * Storage so that totals never carry over between conversions.
         */
        private static class Storage {
            double total = 0.0;
            /**
             * Adds value to the running total and returns the new total, so successive calls give
             * prefix sums.
             */
            double sum(double value) {
                total += value;
                return total;
            }
            /**
             * Returns how far value lies beyond the previous position, then remembers value as the
             * new previous position.
             */
            double unsum(double value) {
                double result = value - total;
                total = value;
                return result;
            }
        }
        /**
         * Turns proportions into cumulative positions and drops the last proportion, because the
         * final section ends at the right edge: [0.2, 0.3, 0.5] gives [0.2, 0.5]. The array must
         * hold at least one element, since limit rejects the -1 that an empty array would produce.
         */
        static double[] toPos(double[] proportions) {
            Storage storage = new Storage();
            return Arrays.stream(proportions).limit(proportions.length - 1L).map(storage::sum).toArray();
        }
        /**
         * Appends the right edge 1.0 and takes successive differences: positions [0.2, 0.5] become
         * [0.2, 0.5, 1.0] and then proportions [0.2, 0.3, 0.5], which is one entry more than the
         * number of dividers.
         */
        static double[] toProp(double[] positions) {
            Storage storage = new Storage();
            return DoubleStream.concat(Arrays.stream(positions), DoubleStream.of(1.0)).map(storage::unsum).toArray();
        }
    }

    /**
     * Wraps each image in a label that shows only its graphic, then passes the labels to a new
     * LabSliderController along with the localized title, the int range and the value.
     */
    private static LabSliderController createImageSlider(ImageManager imageManager, String titleResource, int value, int minValue, int maxValue, List<String> imageNames) {
        List<Label> labels = new ArrayList<>();
        for (String imageName: imageNames) {
            Label label = new Label("", new ImageView(imageManager.getImage32(imageName)));
            label.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            labels.add(label);
        }
        return new LabSliderController(Resources.I18N.getString(titleResource), minValue, maxValue, value, labels);
    }

}
