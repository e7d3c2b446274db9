package fr.mibevan.patrice.lab.config;

import java.util.List;
import java.util.stream.IntStream;

import org.jspecify.annotations.NonNull;

/**
 * A play command: a {@link PlayMode} and, for manual play, the number of the key set used.
 */
public record PlayCommand(PlayMode playMode, int keySetNumber)
{
    public static final int KEY_SET_COUNT = 4;
    public static final PlayCommand NO_PLAY_COMMAND = new PlayCommand(PlayMode.NO_PLAY, 0);
    public static final PlayCommand AUTO_PLAY_COMMAND = new PlayCommand(PlayMode.AUTO_PLAY, 0);
    /**
     * Shared instances, one per key set 0..KEY_SET_COUNT-1.
     */
    private static final List<PlayCommand> MANUAL_PLAY_COMMANDS = IntStream.range(0, KEY_SET_COUNT)
            .mapToObj(i -> new PlayCommand(PlayMode.MANUAL_PLAY, i)).toList();

    /**
     * Factory method.
     * @param text a {@code String} representation of the {@link PlayCommand}.
     * @return a new {@link PlayCommand}.
     * @throws IllegalArgumentException if the argument represents a wrong {@link PlayCommand}
     */
    public static PlayCommand fromString(final String text)
    {
        try
        {
            // Limit 2 keeps everything after the first "#" as one token: "MANUAL_PLAY#2" gives
            // ["MANUAL_PLAY", "2"]. Without "#", parts[1] is missing and is reported as wrong
            // keySetNumber.
            String[] parts = text.split("#", 2);
            return switch (PlayMode.valueOf(parts[0]))
            {
                case NO_PLAY -> NO_PLAY_COMMAND;
                case AUTO_PLAY -> AUTO_PLAY_COMMAND;
                // Only set numbers 0..3 are accepted; others are reported as wrong keySetNumber.
                case MANUAL_PLAY -> MANUAL_PLAY_COMMANDS.get(Integer.parseInt(parts[1]));
            };
        }
        catch (IllegalArgumentException e)
        {
            throw new IllegalArgumentException("wrong PlayMode");
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new IllegalArgumentException("wrong keySetNumber");
        }
    }

    public static PlayCommand getManual(final int keySetNumber)
    {
        return MANUAL_PLAY_COMMANDS.get(keySetNumber);
    }

    public boolean isManual()
    {
        return (playMode == PlayMode.MANUAL_PLAY);
    }

    @Override
    public @NonNull String toString()
    {
        // Inverse of fromString: "AUTO_PLAY", or "MANUAL_PLAY#2" for set 2.
        StringBuilder sb = new StringBuilder();
        sb.append(playMode);
        if (playMode == PlayMode.MANUAL_PLAY)
        {
            sb.append('#');
            sb.append(keySetNumber);
        }
        return sb.toString();
    }
}
