/*
 * Starts the app at SplashActivity against the server named by the "server" property, replays each
 * non-blank, non-# line of the "steps" file as a Device action, and prints the screen after each
 * line. A failing step is printed and the run goes on.
 */
package stubrun;

import cn.elnevo.rtoaapp.activity.SplashActivity;
import cn.elnevo.rtoaapp.model.Const;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

/** The app from its launcher, against the stand-in server; run by stubs/run/start.sh, not by the test suite. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
    @Test
    public void run() throws Exception {
        Const.MAIN_SERVER = System.getProperty("server");
        String steps = System.getProperty("steps", "");
        List<String> lines = steps.isEmpty() ? Collections.emptyList() : Files.readAllLines(Paths.get(steps), StandardCharsets.UTF_8);
        Device d = new Device().start(SplashActivity.class);
        System.out.println(d.screen());
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // The third part keeps the rest of the line with its spaces, so type can enter text
            // that contains spaces.
            String[] w = line.split("\\s+", 3);
            String rest = w.length > 1 ? line.substring(w[0].length()).trim() : "";
            try {
                switch (w[0]) {
                    case "tap": d.tap(rest); break;
                    case "press": d.press(rest); break;
                    case "type": d.type(w[1], w.length > 2 ? w[2] : ""); break;
                    case "back": d.back(); break;
                    case "menu": d.menu(rest); break;
                    case "item": d.item(w[1], Integer.parseInt(w[2])); break;
                    case "hold": d.hold(w[1], Integer.parseInt(w[2])); break;
                    case "scroll": d.scroll(rest); break;
                    case "place": d.place(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                    case "wait": d.settle(); break;
                    case "open": d.start(SplashActivity.class); break;
                    case "pick": d.pick(new File(rest)); break;
                    case "map": d.map(Double.parseDouble(w[1]), Double.parseDouble(w[2])); break;
                    case "shot": d.shot(new File(rest)); break;
                    default: System.out.println("! unknown step");
                }
            } catch (IllegalArgumentException e) {
                System.out.println("! " + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            System.out.println(d.screen());
        }
    }
}
