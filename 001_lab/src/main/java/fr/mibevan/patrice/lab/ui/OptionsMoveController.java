/*
 * Builds the movement options pane, which stacks vertically two sliders (kid speed and monster
 * relative speed) and two check boxes (traces and sounds). ActorsConfig stores speeds as floats,
 * but the sliders show them as integers on a logarithmic scale. speedToPos converts each speed
 * into a slider position on the way in, and posToSpeed converts back in onOK. The check boxes copy
 * their booleans directly.
 */
package fr.mibevan.patrice.lab.ui;

import fr.mibevan.patrice.lab.config.ActorsConfig;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

class OptionsMoveController {
    /**
     * Text labels that pair by index with the images below; the four kid speed marks are one
     * decade apart, matching the log scale.
     */
    private static final List<String> KID_SPEEDS = List.of("1", "10", "100", "1000");
    private static final List<String> KID_SPEED_IMAGE_NAMES = List.of("speed1.png", "speed10.png", "speed100.png", "speed1000.png");
    /**
     * The marks stand for a tenth, equal and ten times; through speedToPos, speeds 0.1, 1 and 10
     * fall on positions -10, 0 and 10.
     */
    private static final List<String> MONSTER_REL_SPEEDS = List.of("÷10", "=", "x10");
    private static final List<String> MONSTER_REL_SPEED_IMAGE_NAMES = List.of("relspeed0.png", "relspeed1.png", "relspeed2.png");

    private final ActorsConfig actorsConfig;

    private final VBox view = new VBox();
    private final LabSliderController kidSpeedSlider;
    private final LabSliderController monsterRelSpeedSlider;
    private final CheckBox showTraceCheckBox = new CheckBox(Resources.I18N.getString("options.tab.move.showTrace.label"));
    private final CheckBox playSoundCheckBox = new CheckBox(Resources.I18N.getString("options.tab.move.playSound.label"));

    OptionsMoveController(Context context, ActorsConfig actorsConfig) {
        this.actorsConfig = actorsConfig;
        ImageManager imageManager = context.getImageManager();
        // The value, minimum and maximum all pass through speedToPos, so the slider works in
        // tenths of a decade.
        kidSpeedSlider = createImageTextSlider(imageManager, "options.tab.move.kidSpeed.label",
                speedToPos(this.actorsConfig.getKidSpeed()), speedToPos(ActorsConfig.MIN_KID_SPEED), speedToPos(ActorsConfig.MAX_KID_SPEED),
                KID_SPEEDS, KID_SPEED_IMAGE_NAMES);
        monsterRelSpeedSlider = createImageTextSlider(imageManager, "options.tab.move.monsterRelSpeed.label",
                speedToPos(this.actorsConfig.getMonsterRelSpeed()), speedToPos(ActorsConfig.MIN_MONSTER_REL_SPEED), speedToPos(ActorsConfig.MAX_MONSTER_REL_SPEED),
                MONSTER_REL_SPEEDS, MONSTER_REL_SPEED_IMAGE_NAMES);
        createView();
    }

    /**
     * Called from the constructor only after both sliders exist, since it adds their views; the
     * check boxes start from the current config flags.
     */
    void createView() {
        view.getStyleClass().addAll("vbox", "move-options");
        view.getChildren().add(kidSpeedSlider.getView());
        view.getChildren().add(monsterRelSpeedSlider.getView());
        showTraceCheckBox.setSelected(actorsConfig.isShownTraces());
        view.getChildren().add(showTraceCheckBox);
        playSoundCheckBox.setSelected(actorsConfig.isPlaySounds());
        view.getChildren().add(playSoundCheckBox);
    }

    Parent getView() {
        return view;
    }

    /**
     * Slider positions are turned back into speeds, so a speed of 100 read as position 20 comes
     * back as 10^2; a speed between grid points comes back rounded to the nearest tenth of a
     * decade.
     */
    void onOK() {
        actorsConfig.setKidSpeed(posToSpeed(kidSpeedSlider.getValue()));
        actorsConfig.setMonsterRelSpeed(posToSpeed(monsterRelSpeedSlider.getValue()));
        actorsConfig.setShownTraces(showTraceCheckBox.isSelected());
        actorsConfig.setPlaySounds(playSoundCheckBox.isSelected());
    }

    /**
     * Pairs text and image by index, stops at the shorter of the two lists, and places the text
     * below the image.
     */
    private static LabSliderController createImageTextSlider(ImageManager imageManager, String titleResource, int value, int minValue, int maxValue, List<String> values, List<String> imageNames) {
        List<Label> labels = new ArrayList<>();
        int size = Math.min(values.size(), imageNames.size());
        for (int i = 0; i < size; i++) {
            Label label = new Label(values.get(i), new ImageView(imageManager.getImage32(imageNames.get(i))));
            label.setContentDisplay(ContentDisplay.BOTTOM);
            labels.add(label);
        }
        return new LabSliderController(Resources.I18N.getString(titleResource), minValue, maxValue, value, labels);
    }

    /**
     * Gives ten positions per decade: speed 100 has log10 2.0, times 10 gives position 20; speed 1
     * gives 0, and speeds below 1 give negative positions. Math.round returns a long, which is
     * narrowed to int.
     */
    private static int speedToPos(float speed) {
        return (int) Math.round(Math.log10(speed) * 10);
    }

    /**
     * Inverse of speedToPos: position 20 gives 10^2.0 = 100, and a position between decades, such
     * as 15, gives about 31.6.
     */
    private static float posToSpeed(double pos) {
        return (float) Math.pow(10.0, pos * 0.1);
    }

}
