/*
 * Replays a script of intent lines against the app under Robolectric and prints each line with "$
 * " before it, followed by every broadcast that line caused. Each line is split into words. Blank
 * lines and lines starting with "#" are skipped, "push SRC NAME" copies a host file into the app's
 * files directory, and any other line becomes an Intent started through Host. After each line Host
 * runs the app until idle, and print carries on from the count already printed, so each broadcast
 * appears once. At the end every service is destroyed and the broadcasts that causes are printed
 * too.
 */
package torretro.music.classikya;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app's services under Robolectric from the intent lines of the file named by the
 * system property "intents", as `adb shell am startservice` and `adb push` do on a device, and
 * prints every broadcast the app sends. Not part of the test suite: run it with
 * mvn -q test -Dtest=AppStart -Dintents=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /**
     * A word is either a double-quoted run (group 1, quotes dropped, may hold spaces or be empty)
     * or a run of non-space characters (group 2); for example `--es title "a b"` gives three
     * words: --es, title and a b.
     */
    private static final Pattern TOKEN = Pattern.compile("\"([^\"]*)\"|(\\S+)");

    private final Host host = new Host();
    /**
     * Index of the first broadcast not yet printed; it persists across script lines, so each call
     * to print only adds new output.
     */
    private int printed;

    @Test
    public void run() throws IOException {
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            List<String> words = words(line);
            if (words.isEmpty() || words.get(0).startsWith("#")) {
                continue;
            }
            System.out.println("$ " + line.trim());
            if (words.get(0).equals("push")) {
                // Copies the host path in the second word to the app file named by the third,
                // replacing any file already there; a push line with fewer than three words throws
                // IndexOutOfBoundsException.
                Files.copy(Paths.get(words.get(1)), host.app.getFileStreamPath(words.get(2)).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            } else {
                // Every word, the first one included, is parsed as an option, so a line holds only
                // options such as `-n pkg/.Svc -a ACTION --es key value` with no "am startservice"
                // in front.
                host.start(intent(words));
            }
            // Runs the app until idle before printing, so broadcasts sent from background work are
            // caught on the line that caused them.
            host.idle();
            print();
        }
        System.out.println("$ (the app ends)");
        host.stopAll();
        print();
    }

    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        for (Matcher m = TOKEN.matcher(line); m.find(); ) {
            words.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return words;
    }

    /** An intent from `am startservice` options: -n, -a, --es, --ei, --el, --ez. */
    private static Intent intent(List<String> words) {
        Intent intent = new Intent();
        for (int i = 0; i < words.size(); i++) {
            String option = words.get(i);
            if (option.equals("-n")) {
                intent.setComponent(ComponentName.unflattenFromString(words.get(++i)));
            } else if (option.equals("-a")) {
                intent.setAction(words.get(++i));
            } else if (option.equals("--es")) {
                // Each value option uses the next two words as name and value; a missing word
                // throws IndexOutOfBoundsException, and a non-number after --ei or --el throws
                // NumberFormatException.
                intent.putExtra(words.get(++i), words.get(++i));
            } else if (option.equals("--ei")) {
                intent.putExtra(words.get(++i), Integer.parseInt(words.get(++i)));
            } else if (option.equals("--el")) {
                intent.putExtra(words.get(++i), Long.parseLong(words.get(++i)));
            } else if (option.equals("--ez")) {
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // word becomes false.
                intent.putExtra(words.get(++i), Boolean.parseBoolean(words.get(++i)));
            } else {
                throw new IllegalArgumentException("Unknown option " + option);
            }
        }
        return intent;
    }

    @SuppressWarnings("deprecation")
    private void print() {
        List<Intent> broadcasts = host.broadcasts();
        for (; printed < broadcasts.size(); printed++) {
            Intent broadcast = broadcasts.get(printed);
            StringBuilder text = new StringBuilder(broadcast.getAction());
            Bundle extras = broadcast.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Each extra is appended as " key=value", giving lines such as "ACTION
                    // key=value"; Bundle.get is deprecated, hence the suppression on print.
                    text.append(' ').append(key).append('=').append(extras.get(key));
                }
            }
            System.out.println(text);
        }
    }
}
