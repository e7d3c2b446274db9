package fr.mibevan.patrice.savolo.ui;

import fr.mibevan.patrice.savolo.biz.PracticeState;

import java.util.Objects;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.PauseTransition;
import javafx.animation.RotateTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Transition;
import javafx.animation.TranslateTransition;
import javafx.beans.binding.Bindings;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.stage.Window;
import javafx.util.Duration;

import org.jspecify.annotations.Nullable;

/**
 * A {@link BorderPane} including a scrolling background animation
 * and up to three planes moving according to the practice state.
 */
class AnimationPane extends BorderPane {
    // Animation constants in pixels unless says otherwise
    private static final int BG_WIDTH = 318;
    /**
     * Only 140 of the 318 background pixels are visible at once; BgTransition slides this window
     * across the image.
     */
    private static final int BG_VISIBLE_WIDTH = 140;
    private static final int PLAY_MEAN_PLANE_X = 0;
    private static final int PLAY_GRADE_PLANE_X = 80;
    private static final int PLAY_DECREASING_GRADE_X = 120;
    private static final int LEARN_DECREASING_GRADE_X = 60;
    private static final int BG_HEIGHT = 500;
    private static final int BG_20_Y = 70;
    /**
     * 500 - 70 = 430 is the y of grade 0, and 70 is the y of grade 20, so 360 pixels span the full
     * range.
     */
    private static final int BG_0_Y = BG_HEIGHT - BG_20_Y;
    private static final int PLANE_HEIGHT = 40;

    /**
     * Prepare scene with image panes and scrolling background. If forPlaying
     * is true the mean and grade planes are added, otherwise ignored
     *
     * @param state      the PracticeState to observe to get the falling animation properties
     * @param forPlaying {@code false} prepare scene without the 2 planes.
     */
    AnimationPane(PracticeState state, boolean forPlaying) {
        final var stackPane = new StackPane();
        stackPane.getStyleClass().addAll("animation-stack-pane");
        setCenter(stackPane);

        final var bgImage
                = new Image(Objects.requireNonNull(SavoloApplication.class.getResource("data/bg.png")).toString());
        final var bgImageView = new ImageView(bgImage);
        // Show only the visible part of the background
        bgImageView.setViewport(new Rectangle2D(0, 0, BG_VISIBLE_WIDTH, BG_HEIGHT));
        stackPane.getChildren().add(bgImageView);

        if (forPlaying) {
            // Mean plane
            final var meanImage = new Image(
                    Objects.requireNonNull(SavoloApplication.class.getResource("data/airbus.png")).toString());
            final var meanImageView = new ImageView(meanImage);
            meanImageView.setTranslateX(PLAY_MEAN_PLANE_X);
            meanImageView.setTranslateY(gradeToY(0.0));
            // Each change of the mean re-animates this plane. Agility 0.5 doubles every duration,
            // so it reacts more slowly than the user's plane.
            state.meanProperty().addListener((observable, oldValue, newValue)
                    -> animatePlane(meanImageView, 0.5, oldValue, newValue));
            stackPane.getChildren().add(meanImageView);

            // User plane
            final var gradeImage = new Image(
                    Objects.requireNonNull(SavoloApplication.class.getResource("data/biplan.png")).toString());
            final var gradeImageView = new ImageView(gradeImage);
            gradeImageView.setTranslateX(PLAY_GRADE_PLANE_X);
            gradeImageView.setTranslateY(gradeToY(0.0));
            state.gradeProperty().addListener((observable, oldValue, newValue)
                    -> animatePlane(gradeImageView, 1.0, oldValue, newValue));
            stackPane.getChildren().add(gradeImageView);
        }

        // Falling plane
        final var fallingImageView = new ImageView();
        // The falling plane sits further right when the two play planes occupy the left part.
        fallingImageView.setTranslateX(forPlaying ? PLAY_DECREASING_GRADE_X : LEARN_DECREASING_GRADE_X);
        // Starts invisible; it fades in only while a response is awaited.
        fallingImageView.setOpacity(0);
        // Cycles through three images by question count: count 7 gives deltaplane1.png. A new
        // Image is loaded on each count change.
        fallingImageView.imageProperty().bind(Bindings.createObjectBinding(
                () -> new Image(Objects.requireNonNull(
                        SavoloApplication.class.getResource("data/deltaplane"
                                + (state.questionCountProperty().get() % 3) + ".png")
                ).toString()),
                state.questionCountProperty()));

        // Poll the falling grade on every frame
        AnimationTimer timer = new AnimationTimer() {
            @Override
            public void handle(long now) {
                fallingImageView.setTranslateY(gradeToY(state.getFallingGrade()));
            }
        };

        // Fade in while a response is awaited, fade out otherwise.
        state.awaitingResponseProperty().addListener((observable, oldValue, newValue)
                -> animateFallingPlane(fallingImageView, newValue));
        stackPane.getChildren().add(fallingImageView);

        // Both animations run only while the pane's window shows, so a closed view leaves none
        // running.
        var bgTransition = new BgTransition(bgImageView);
        sceneProperty().flatMap(Scene::windowProperty).flatMap(Window::showingProperty).orElse(false)
                .subscribe(showing -> {
                    if (showing) {
                        timer.start();
                        bgTransition.play();
                    } else {
                        timer.stop();
                        bgTransition.pause();
                    }
                });
    }

    /**
     * Use 360 pixels on  500 pixels for 100 %.
     * So there is BG_0_Y - BG_20_Y px for 20 points.
     *
     * @param grade the grade
     *
     * @return the Y coordinate.
     */
    private static double gradeToY(double grade) {
        // Centers the 40-pixel plane on the grade line. Grade 20 gives 430 - 360 - 20 = 50, grade
        // 10 gives 230, grade 0 gives 410.
        return BG_0_Y - grade / 20.0 * (BG_0_Y - BG_20_Y) - PLANE_HEIGHT / 2.0;
    }

    /**
     * Animate plane node from oldGrade to newGrade.
     * The animation consists in balancing a few
     * percents the aircraft to raise, and get back
     * to horizontal. The move and rotation are
     * relatively synchronized
     *
     * @param imageView the node
     * @param agility   the plane agility coefficient
     * @param oldGrade  the animation start point
     * @param newGrade  the animation end point
     */
    private static void animatePlane(
            ImageView imageView,
            double agility,
            @Nullable Number oldGrade,
            @Nullable Number newGrade) {
        // A null grade animates nothing and leaves the plane where it is.
        if (oldGrade == null || newGrade == null) {
            return;
        }
        double oldDouble = oldGrade.doubleValue();
        double newDouble = newGrade.doubleValue();

        // Animate translate up or down
        TranslateTransition tr = new TranslateTransition();
        // Higher agility means faster moves: agility 1.0 moves in 1000 ms, agility 0.5 in 2000 ms.
        tr.setDuration(Duration.millis(1000.0 / agility));
        tr.setToY(gradeToY(newDouble));
        tr.setNode(imageView);
        tr.play();

        // Animate rotate up or down
        RotateTransition rotIn = new RotateTransition();
        // Tilt grows with the change and the agility. Rising from 8 to 12 with agility 1 gives -8
        // degrees, counterclockwise; a drop tilts clockwise.
        rotIn.setToAngle((oldDouble - newDouble) * 2.0 * agility);
        rotIn.setDuration(Duration.millis(300.0 / agility));
        rotIn.setInterpolator(Interpolator.EASE_IN);

        PauseTransition rotPause = new PauseTransition();
        rotPause.setDuration(Duration.millis(400.0 / agility));

        RotateTransition rotOut = new RotateTransition();
        rotOut.setToAngle(0);
        rotOut.setDuration(Duration.millis(300.0 / agility));

        rotOut.setInterpolator(Interpolator.EASE_OUT);

        // Tilt in, hold, level out: 300 + 400 + 300 = 1000 ms divided by agility, the same as the
        // move duration.
        SequentialTransition rotSeq = new SequentialTransition(imageView, rotIn, rotPause, rotOut);
        rotSeq.play();
    }

    /**
     * Animate falling plane node by fading in or out.
     *
     * @param imageView the plane node
     * @param waiting   {@code true} if the question is presented.
     */
    private static void animateFallingPlane(ImageView imageView, @Nullable Boolean waiting) {
        // A null value counts as not waiting, so the plane fades out.
        double toValue = waiting != null && waiting ? 1.0 : 0.0;

        FadeTransition tr = new FadeTransition();
        tr.setDuration(Duration.millis(1000));
        tr.setToValue(toValue);
        tr.setNode(imageView);
        tr.play();
    }

    /**
     * The background transition.
     */
    private static class BgTransition extends Transition {

        private final ImageView imageView;
        private final double xMove;

        /**
         * Constructor.
         *
         * @param imageView the ImageView node
         */
        BgTransition(ImageView imageView) {
            this.imageView = imageView;
            xMove = BG_WIDTH;
            // 318 pixels over 31800 ms scrolls 10 pixels per second, at constant speed, restarting
            // at x 0 on every cycle.
            setCycleDuration(Duration.millis(BG_WIDTH * 100));
            setInterpolator(Interpolator.LINEAR);
            setCycleCount(INDEFINITE);
        }

        @Override
        protected void interpolate(double k) {
            Rectangle2D vp = imageView.getViewport();
            // Only minX moves, from 0 to 318; y, width and height keep the viewport set in the
            // constructor.
            imageView.setViewport(new Rectangle2D(xMove * k, vp.getMinY(), vp.getWidth(), vp.getHeight()));
        }
    }
}
